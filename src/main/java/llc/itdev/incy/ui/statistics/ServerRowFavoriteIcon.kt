/*
 * Draws an 18 dp heart whose shape and tint follow favorite: a filled heart in a fixed ARGB color
 * when true, and an outlined heart otherwise. It has no contentDescription, so accessibility
 * services skip it.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ServerRowFavoriteIcon(
    private val favorite: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Color.Unspecified makes Icon apply no tint filter, so the outlined heart keeps the
        // vector's own color.
        Icon(
            if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (favorite) Color(0xFFFF6B6B) else Color.Unspecified,
        )
    }
}
