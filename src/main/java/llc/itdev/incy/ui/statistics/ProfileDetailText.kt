/*
 * Renders the profile detail string from AppStrings as plain Text with default theme styling.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class ProfileDetailText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.profileDetail())
    }
}
