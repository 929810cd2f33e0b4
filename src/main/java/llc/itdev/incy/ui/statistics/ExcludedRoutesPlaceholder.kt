/*
 * Draws a dimmed monospace example of a private address range, as placeholder text, with the
 * string and colour taken from the AppStrings and AppColors it is given.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesPlaceholder(private val labels: AppStrings, private val palette: AppColors) {
    @Composable operator fun invoke() {
        // Alpha 0.5 fades the muted colour further, so the example never reads as entered text.
        Text(
            text = labels.privateRangeExample(), color = palette.mutedColor().copy(alpha = 0.5f),
            fontSize = 12.sp, fontFamily = FontFamily.Monospace
        )
    }
}
