/*
 * Shows the profile subtitle from AppStrings as a plain Text, inheriting size and color from the
 * theme.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class ProfileSubtitleText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.profileSubtitle())
    }
}
