/*
 * Renders the delete label in the theme's error colour, as an object that fits a no-argument
 * composable slot such as a menu item's text.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class MenuDeleteText(
    private val labels: AppStrings,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(labels.deleteLabel(), color = colors.errorColor())
    }
}
