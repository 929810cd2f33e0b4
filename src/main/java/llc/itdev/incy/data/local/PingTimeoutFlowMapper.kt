/*
 * Exposes an Int view of a Preferences flow; nothing runs until a subscriber collects it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Преобразует поток preferences в поток Int значений
 */
class PingTimeoutFlowMapper(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect starts a fresh collection of source, handing every update to
        // PingTimeoutEmitCollector.
        source.collect(PingTimeoutEmitCollector(collector))
    }
}
