/*
 * Draws the auto-mirrored back arrow icon with a fixed content description, tinted by the given
 * AppColors each time it is invoked.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

internal class AboutBackIcon(private val theme: AppColors) {

    @Composable
    operator fun invoke() = Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = theme.iconTint()
    )
}
