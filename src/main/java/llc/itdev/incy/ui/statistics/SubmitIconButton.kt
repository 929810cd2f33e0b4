/*
 * Renders a 20dp icon button that, on click, passes the caller-owned text to onSubmit and then
 * closes the dialog by writing false to the shared showDialog state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

internal class SubmitIconButton(
    private val onSubmit: (String) -> Unit,
    private val text: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
    private val colors: AppColors
) {
    /**
     * Passes the current text to onSubmit before hiding the dialog, so the callback receives the
     * value present at click time.
     */
    private fun submitAndClose() {
        onSubmit(text.value)
        showDialog.value = false
    }

    @Composable
    fun Content() {
        // The hand pointer icon shows a hand cursor while the mouse hovers over the button.
        IconButton(
            onClick = { submitAndClose() },
            modifier = Modifier.size(20.dp).pointerHoverIcon(PointerIcon.Hand)
        ) {
            SubmitCheckIcon(colors)
        }
    }
}
