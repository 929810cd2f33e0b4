/*
 * Builds the rename dialog's single-line themed input. Typing writes each new value into the
 * shared text state, and the constructor's onSubmit is not called on edits. Instead it serves
 * only as the submit target of the Enter handler, which reads that same state when the key is
 * released. The shown value is read from the state on each composition, so changes made to it
 * elsewhere appear here too.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

internal class RenameServerTextField(
    private val onSubmit: (String) -> Unit,
    private val theme: AppColors,
    private val text: MutableState<String>
) {
    // Submits a non-blank name when Enter is released; the event counts as handled either way.
    private class EnterKeySubmitHandler(
        private val onSubmit: (String) -> Unit,
        private val text: MutableState<String>
    ) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            // Only the KeyUp of Enter is acted on, so a held key submits once, on release; Enter's
            // KeyDown returns false and passes on.
            if (event.key == Key.Enter && event.type == KeyEventType.KeyUp) {
                if (getTextState(text).isNotBlank()) {
                    onSubmit(getTextState(text))
                }
                return true
            }
            return false
        }
    }
    @Composable
    fun Content() {
        val value = getTextState(text)
        OutlinedTextField(
            value = value,
            // Writing the state triggers recomposition, which re-reads value above. Without this write
            // the field would keep showing the old text.
            onValueChange = { setTextState(text, it) },
            modifier = Modifier
                .fillMaxWidth()
                .onKeyEvent(EnterKeySubmitHandler(onSubmit, text)),
            textStyle = TextStyle(color = theme.textPrimary(), fontSize = 14.sp),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = theme.accent(),
                unfocusedBorderColor = theme.border(),
                cursorColor = theme.accent(),
                focusedContainerColor = theme.inputBackground(),
                unfocusedContainerColor = theme.inputBackground()
            )
        )
    }
}
