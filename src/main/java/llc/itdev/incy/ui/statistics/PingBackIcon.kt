/*
 * Shows the auto-mirrored back arrow in the primary colour, which flips direction in right-to-left
 * layouts.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

class PingBackIcon(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        // The "Back" description is what screen readers announce for this icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = colors.primary()
        )
    }
}
