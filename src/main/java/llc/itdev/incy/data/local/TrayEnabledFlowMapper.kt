/*
 * Presents a Preferences flow as a Boolean tray-enabled flow that starts its own upstream
 * collection each time it is collected.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Преобразует поток preferences в поток Boolean значений
 */
class TrayEnabledFlowMapper(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TrayEnabledEmitCollector(collector))
    }
}
