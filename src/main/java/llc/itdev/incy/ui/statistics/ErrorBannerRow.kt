/*
 * Draws an error banner as a lazy list item: a rounded row with a faint tint and outline, holding
 * an error icon and the current message in the theme's error color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun LazyItemScope.ErrorBannerRow(
    themeColors: AppColors,
    messageState: State<String?>
) {
    // One shape serves the clip, the background and the border, so all three share 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(themeColors.error.copy(alpha = 0.06f))
            .border(1.dp, themeColors.error.copy(alpha = 0.12f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Inside its 16 dp box the icon has 1 dp of top padding, which moves it down slightly
        // beside the first text line in a row aligned to the top.
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp).padding(top = 1.dp),
            tint = themeColors.error
        )
        // A null message shows as empty text and the banner stays; long messages stop at four
        // lines with an ellipsis.
        Text(
            text = messageState.value.orEmpty(),
            color = themeColors.error,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}
