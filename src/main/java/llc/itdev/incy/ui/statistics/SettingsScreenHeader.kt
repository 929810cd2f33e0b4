/*
 * Draws the settings screen header as a lazy-list item: a bold 22 sp localized title above a small
 * fixed caption in the secondary text colour.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.SettingsScreenHeader(
    strings: AppStrings,
    colors: AppColors
) {
    // Column uses its default start alignment here, so the title and the caption both begin at the
    // leading edge.
    Column {
        Text(
            text = strings.screenTitle(),
            color = colors.textPrimary(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        // Only this 2 dp gap separates the caption from the title, so the two read as one block.
        Spacer(Modifier.height(2.dp))
        // This literal does not come from AppStrings, so it reads the same in every
        // language.
        Text(text = "INCY", color = colors.textSecondary(), fontSize = 12.sp)
    }
}
