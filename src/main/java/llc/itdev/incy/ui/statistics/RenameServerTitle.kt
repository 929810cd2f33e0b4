/*
 * Shows the localized rename-server heading as plain text in the theme's primary text color, with
 * no state of its own.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class RenameServerTitle(
    private val strings: AppStrings,
    private val theme: AppColors
) {
    @Composable
    fun Content() {
        Text(text = strings.renameServerTitle(), color = theme.textPrimary())
    }
}
