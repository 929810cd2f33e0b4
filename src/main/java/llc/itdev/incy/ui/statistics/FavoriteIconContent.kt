/*
 * Draws an 18 dp heart that is filled when isFavorite is true and outlined otherwise, with no
 * accessibility label.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun FavoriteIconContent(isFavorite: Boolean) {
    Icon(
        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = if (isFavorite) Color(0xFFFF6B6B) else Color.Unspecified
    )
}
