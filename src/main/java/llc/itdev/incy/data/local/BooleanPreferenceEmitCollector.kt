package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class BooleanPreferenceEmitCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Emits on every upstream value, even when the Boolean equals the previous one.
        downstream.emit(preferences.boolValue())
    }
}
