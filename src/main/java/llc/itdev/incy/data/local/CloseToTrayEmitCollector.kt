package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class CloseToTrayEmitCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Reads closeToTray, while TrayEnabledEmitCollector reads trayEnabled from the same
        // Preferences.
        downstream.emit(value.closeToTray())
    }
}
