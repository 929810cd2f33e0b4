package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class BooleanAltPreferenceEmitCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Reads altBoolValue, while BooleanPreferenceEmitCollector reads boolValue from the same
        // Preferences.
        downstream.emit(preferences.altBoolValue())
    }
}
