/*
 * Renders the add-configuration title from AppStrings, in the text colour of the AppColors passed
 * at construction.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class AddContentTitleText(
    private val strings: AppStrings,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Text(
            text = strings.addConfigurationTitle(),
            color = colors.textColor()
        )
    }
}
