/*
 * Turns an Enter key release into a submission. The current text goes to onSubmit, showing is set
 * to false, and the event is reported as consumed.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class SubmitAndCloseKeyHandler(
    private val onSubmit: (String) -> Unit,
    private val text: MutableState<String>,
    private val showing: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp matches, so Enter's key-down and every other key return false and stay
        // unhandled.
        if (event.key == Key.Enter && event.type == KeyEventType.KeyUp) {
            onSubmit(text.value)
            showing.value = false
            return true
        }
        return false
    }
}
