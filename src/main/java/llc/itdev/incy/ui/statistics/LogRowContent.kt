/*
 * Draws one row of the log list: a dimmed, fixed-width line number beside the log text. The index
 * is zero-based into items, and the shown number adds one, so the first entry reads 1. The text
 * color comes from levelColor, which gets the whole line.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.LogRowContent(
    index: Int, items: List<String>, colors: AppColors
) {
    // The index must lie within items, or the list lookup throws.
    val line = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Line number, followed by the log line colored by its level.
        Text(
            text = "${index + 1}", color = colors.textPrimary().copy(0.4f),
            fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(36.dp)
        )
        // weight(1f) gives the text the width left after the 36 dp number and the 8 dp gap, so
        // long lines wrap instead of widening the row.
        Text(
            text = line, color = levelColor(line, colors), fontSize = 11.sp,
            fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f)
        )
    }
}
