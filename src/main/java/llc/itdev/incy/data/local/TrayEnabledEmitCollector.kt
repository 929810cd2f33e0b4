/*
 * Forwards the tray flag of each Preferences value downstream, one emission per upstream value,
 * without filtering repeats.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class TrayEnabledEmitCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.trayEnabled())
    }
}
