/*
 * Renders the localized import subtitle in the theme's secondary text color, and callers invoke an
 * instance like a composable.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/** Small subtitle text of the import screen. */
internal class SubtitleTextContent(
    private val strings: AppStrings,
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke() {
        // Text sized in sp follows the user's font-scale setting.
        Text(
            strings.importSubtitle(),
            color = colors.secondaryText(),
            fontSize = 12.sp,
        )
    }
}
