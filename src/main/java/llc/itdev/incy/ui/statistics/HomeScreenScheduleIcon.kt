/*
 * Draws a small 12dp schedule (clock) icon that serves as decoration next to other content.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object HomeScreenScheduleIcon {
    @Composable
    operator fun invoke() {
        // A null contentDescription makes accessibility services skip the icon, and leaving tint
        // unset uses the Material3 default of the current content color.
        Icon(
            imageVector = Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
}
