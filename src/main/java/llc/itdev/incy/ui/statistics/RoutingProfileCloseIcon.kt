/*
 * Draws a close icon tinted with the theme's text colour; its null content description marks it as
 * decorative for accessibility services.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun RoutingProfileCloseIcon(colors: AppColors) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = colors.textColor()
    )
}
