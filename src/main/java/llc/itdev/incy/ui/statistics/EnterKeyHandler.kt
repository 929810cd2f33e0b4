/*
 * Wraps key handling in a plain function value. The blocking and submit flags are captured when
 * the handler is built, so new flag values need a new instance.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import llc.itdev.incy.ping.SubmitAction

// Consumes Enter key-down unless blocked; submits only when enabled
internal class EnterKeyHandler(
    private val isBlocked: Boolean,
    private val submitOnEnter: Boolean,
    private val submitAction: SubmitAction
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and all other keys return false and pass through; while blocked, Enter
        // also returns false and is left to other handlers.
        return if (event.key == Key.Enter && event.type == KeyEventType.KeyDown && !isBlocked) {
            if (submitOnEnter) submitAction.submit()
            true
        } else {
            false
        }
    }
}
