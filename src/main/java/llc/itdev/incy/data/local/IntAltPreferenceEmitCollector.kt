package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class IntAltPreferenceEmitCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A value that is not Preferences throws ClassCastException before anything reaches
        // downstream.
        downstream.emit(preferences.altIntValue())
    }
}
