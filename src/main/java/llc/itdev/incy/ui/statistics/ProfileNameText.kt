/*
 * Shows the profile name from AppStrings as a plain Text, with no color or size override.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class ProfileNameText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.profileName())
    }
}
