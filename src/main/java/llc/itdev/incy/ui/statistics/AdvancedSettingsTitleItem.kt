/*
 * Draws the Advanced settings header as a list item: a back-arrow button followed by the bold
 * screen title, placed 12 dp apart and centred vertically. Tapping the arrow calls the caller's
 * onBack callback. The row holds no state of its own.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class AdvancedSettingsTitleItem(
    private val onBack: () -> Unit,
    private val strings: AppStrings,
    private val theme: AppColors
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Modifier.size(32.dp) sets the button's size to 32 dp, which keeps the header row
            // compact next to the 22 sp title.
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                // The auto-mirrored arrow flips in right-to-left layouts. "Back" is its content
                // description and is a fixed literal rather than a value taken from strings.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "Back",
                    tint = theme.accent()
                )
            }
            // The title uses textPrimary while the icon uses the accent colour, which sets the
            // button apart from the heading.
            Text(
                strings.advancedSettingsTitle(),
                color = theme.textPrimary(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
