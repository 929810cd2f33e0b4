/*
 * Draws the 18 dp delete glyph, tinted with the theme's error color, as the delete entry's leading
 * icon; its content description is null, so the entry's text label carries the meaning.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun ServerRowDeleteIcon(colors: AppColors) {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.error
    )
}
