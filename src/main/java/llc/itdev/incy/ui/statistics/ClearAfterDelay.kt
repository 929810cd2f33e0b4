/*
 * Waits 3000 ms, then hands the state and an empty string to setSearchText.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears [state] after 3 seconds.
 */
internal suspend fun ClearAfterDelay(state: MutableState<String>) {
    delay(3000L)
    state.setSearchText("")
}
