/*
 * Draws the refresh icon at 20 dp, tinted with the theme's accent color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun RefreshIconContent(colors: AppColors) {
    // Passing null as the content description leaves the icon without a label for accessibility
    // services.
    Icon(
        Icons.Default.Refresh,
        null, Modifier.size(20.dp), tint = colors.accent()
    )
}
