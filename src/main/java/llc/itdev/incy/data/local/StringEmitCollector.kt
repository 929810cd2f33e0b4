package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class StringEmitCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not Preferences throws ClassCastException here, whatever T is.
        val preferences = value as Preferences
        downstream.emit(preferences.stringValue())
    }
}
