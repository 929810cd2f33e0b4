/*
 * Renders the rename dialog's cancel action as a text button with a label in the secondary text
 * color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class CancelRenameButton(
    private val onCancel: () -> Unit,
    private val strings: AppStrings,
    private val theme: AppColors
) {
    private class CancelRenameLabel(
        private val strings: AppStrings,
        private val theme: AppColors
    ) {
        @Composable
        fun Content() {
            Text(strings.cancel(), color = theme.textSecondary())
        }
    }
    @Composable
    fun Content() {
        // The click goes straight to onCancel with no check. The label is rebuilt on each
        // recomposition from the current strings and theme.
        TextButton(onClick = onCancel) { CancelRenameLabel(strings, theme).Content() }
    }
}
