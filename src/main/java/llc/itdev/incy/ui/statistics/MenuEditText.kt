/*
 * Renders the edit label in default text styling, as an object that fits a menu item's text slot.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class MenuEditText(
    private val labels: AppStrings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(labels.editLabel())
    }
}
