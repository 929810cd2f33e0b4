/*
 * Draws a back arrow tinted with the theme foreground color; the auto-mirrored variant flips in
 * right-to-left layouts.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

internal class BackIcon(
    private val colors: AppColors
) {
    @Composable
    fun Content() {
        // The content description is null, so the icon has no spoken label.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            null,
            tint = colors.foreground()
        )
    }
}
