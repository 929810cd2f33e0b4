/*
 * Shows the profile status string from AppStrings in a Text tinted with the statusColor from
 * AppColors, rather than the default text color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ProfileStatusText(
    private val strings: AppStrings,
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke() {
        Text(strings.profileStatus(), color = colors.statusColor)
    }
}
