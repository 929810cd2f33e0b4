/*
 * Renders the rename dialog's confirm action as a text button with an accent-colored label. Its
 * click hands the current text from the shared state to onConfirm.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ConfirmRenameButton(
    private val onConfirm: (String) -> Unit,
    private val textState: MutableState<String>,
    private val strings: AppStrings,
    private val theme: AppColors
) {
    private class ConfirmRenameLabel(
        private val strings: AppStrings,
        private val theme: AppColors
    ) {
        @Composable
        fun Content() {
            Text(strings.renameConfirm(), color = theme.accent())
        }
    }

    private fun confirmRename(onConfirm: (String) -> Unit, textState: MutableState<String>) {
        // Blank text, such as an empty field or one holding only spaces, makes the click do
        // nothing. onConfirm therefore only receives a name with at least one non-whitespace
        // character.
        if (getTextState(textState).isNotBlank()) onConfirm(getTextState(textState))
    }
    @Composable
    fun Content() {
        TextButton(onClick = { confirmRename(onConfirm, textState) }) {
            ConfirmRenameLabel(strings, theme).Content()
        }
    }
}
