/*
 * Shows the ping title string as small hint-colored text; it serves as the placeholder inside the
 * ping URL field.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun PingUrlPlaceholder(
    strings: AppStrings,
    colors: AppColors,
) {
    Text(strings.pingUrlTitle, color = colors.textHint, fontSize = 13.sp)
}
