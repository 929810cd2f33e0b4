package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.ui.notice.ErrorNotifier

/** The add screen's input: subscription URLs and share links, one per line, imported on submit. */
class SubmitAction(private val subscriptionRepository: SubscriptionRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** What was typed or pasted on the add screen. */
    val text = MutableStateFlow("")

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** Imports the input; it is cleared when everything was imported. Blank input does nothing. */
    fun submit() {
        val lines = text.value.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty() || _loading.value) return
        _loading.value = true
        scope.launch {
            try {
                subscriptionRepository.importLinks(lines).onSuccess { text.value = "" }
                    .onFailure { ErrorNotifier.error(it.message ?: "Import failed") }
            } finally {
                _loading.value = false
            }
        }
    }
}
