/*
 * Draws a decorative close glyph at a fixed 16dp, tinted with the theme's onSurfaceVariant color.
 * Calling the instance inside a composition emits the icon; it has no state or click handling.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Иконка закрытия. @params цвета.
 */
class CloseIcon(
    private val colors: AppColors,
) {
    /**
     * compose: иконка закрытия.
     */
    @Composable
    operator fun invoke() {
        // A null contentDescription makes accessibility services treat the glyph as decorative.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onSurfaceVariant()
        )
    }
}
