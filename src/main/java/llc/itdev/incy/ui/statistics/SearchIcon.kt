/*
 * Draws a decorative search glyph at a fixed 18dp, tinted with onSurfaceVariant from the injected
 * AppColors. Calling the instance emits the icon, with no state or input handling.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Иконка поиска. @params цвета.
 */
class SearchIcon(
    private val colors: AppColors,
) {
    /**
     * compose: иконка поиска.
     */
    @Composable
    operator fun invoke() {
        // The 18dp size is slightly larger than the 16dp close icon. A null contentDescription
        // keeps the glyph out of accessibility announcements.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onSurfaceVariant()
        )
    }
}
