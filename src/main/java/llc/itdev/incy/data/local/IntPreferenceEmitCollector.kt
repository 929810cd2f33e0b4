package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Классы для преобразования Preferences в значения
 */
class IntPreferenceEmitCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not Preferences throws ClassCastException before anything reaches
        // downstream.
        val preferences = value as Preferences
        downstream.emit(preferences.intValue())
    }
}
