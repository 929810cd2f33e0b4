package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Back arrow with no content description, so screen readers skip it; the auto-mirrored icon flips
 * in right-to-left layouts.
 */
@Composable
fun BackIconContent(colors: AppColors) {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        null,
        Modifier.size(20.dp),
        tint = colors.textPrimary()
    )
}
