/*
 * Renders the localized reset label in a hard-coded red instead of a colour from AppColors, so
 * theme changes leave it as it is.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
internal fun RowScope.RowLabel(strings: AppStrings) {
    Text(text = strings.resetLabel(), color = Color(0xFFFF4444))
}
