/*
 * Draws a back-arrow icon tinted with the theme's tint color. The auto-mirrored variant flips in
 * right-to-left layouts, and the fixed "Back" description is read by accessibility services.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

internal class BackIconContent(private val colors: AppColors)
{
    @Composable
    operator fun invoke()
    {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.tint())
    }
}
