/*
 * Holds at most one provider message for observers; publish replaces the current one and clear
 * resets it to null.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ProviderMessageStore {
    private val _state = MutableStateFlow<ProviderMessage?>(null)
    val state: StateFlow<ProviderMessage?> = _state
    fun publish(message: ProviderMessage) {
        _state.value = message
    }
    fun clear() {
        _state.value = null
    }
}
