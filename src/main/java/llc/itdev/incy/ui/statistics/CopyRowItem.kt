package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Small copy notification row. Receives all data via constructor.
 * Dismissing the row clears the copiedText state.
 *
 * @param colors Color values.
 * @param strings Strings from AppStrings.
 * @param copiedText MutableState to track and clear the copied text.
 */
class CopyRowItem(
    private val colors: AppColors,
    private val strings: AppStrings,
    private val copiedText: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(colors.accent().copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null description marks the copy icon as decorative; the text beside it carries the
            // message.
            Icon(Icons.Default.ContentCopy, null, Modifier.size(14.dp), tint = colors.accent())
            // weight(1f) gives the text whatever width is left, which pushes the close icon to the
            // end. On a 360dp row: 360 − 24 padding − 28 for two icons − 16 for two gaps leaves
            // 292dp.
            Text(strings.copiedToClipboard(), Modifier.weight(1f), color = colors.accent(), fontSize = 12.sp)
            // clickable comes after size, so only the 14dp icon responds to taps, not the whole
            // row.
            Icon(
                Icons.Default.Close,
                "Dismiss",
                Modifier.size(14.dp).clickable { clearCopiedText(copiedText) },
                tint = colors.accent().copy(alpha = 0.5f)
            )
        }
    }

    /**
     * Clearing writes "" into the state object shared with the copy actions, so every composable
     * reading copiedText sees the change.
     */
    private fun clearCopiedText(copiedText: MutableState<String>) {
        copiedText.value = ""
    }
}
