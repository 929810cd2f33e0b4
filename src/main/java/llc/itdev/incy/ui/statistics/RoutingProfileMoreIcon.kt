/*
 * Draws the vertical three-dot overflow icon in the muted theme color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

private class RoutingProfileMoreIcon(
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke() {
        // A null contentDescription makes accessibility services skip the icon, so any label must
        // come from the element that wraps it.
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = null, tint = colors.mutedColor)
    }
}
