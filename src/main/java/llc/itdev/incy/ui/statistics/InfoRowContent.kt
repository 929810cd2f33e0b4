/*
 * Draws an informational banner that places an info icon beside localized help text. Its colors
 * come from the supplied AppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.InfoRowContent(colors: AppColors, strings: AppStrings) {
    // The background comes before the padding, so the 6% accent tint with 12 dp corners fills the
    // whole box and the 14 dp padding sits inside it. Top alignment keeps the icon level with the
    // first line when the text wraps.
    Row(modifier = Modifier.fillMaxWidth().background(colors.accent.copy(alpha = 0.06f), RoundedCornerShape(12.dp)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A null content description makes the icon decorative, so accessibility services read
        // only the text that follows.
        Icon(Icons.Default.Info, null, modifier = Modifier.size(16.dp), tint = colors.accent)
        // The text uses the theme's text color at 12 sp. The Row's 10 dp spacing keeps it apart
        // from the icon.
        Text(strings.infoText, color = colors.text, fontSize = 12.sp)
    }
}
