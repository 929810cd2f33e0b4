/*
 * Renders a decorative badge: a 32dp rounded square with a faint gold fill that holds an 18dp gold
 * star centered inside it.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object HomeScreenStarBadge {
    @Composable
    operator fun invoke() {
        // The fill is the same gold as the star at 10% alpha, so the tile reads as a light tint
        // behind it, and its corners are rounded by 8dp.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    Color(0xFFC9A84C).copy(alpha = 0.1f),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // An 18dp star in a 32dp box leaves (32 - 18) / 2 = 7dp of space on each side, and a
            // null description marks it as decorative.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFC9A84C)
            )
        }
    }
}
