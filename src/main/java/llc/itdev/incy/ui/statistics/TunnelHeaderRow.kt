/*
 * Renders the screen's header line, with a back-arrow button on the left and the title text on the
 * right. Pressing the button calls the onBackClick lambda supplied by the creator. The title comes
 * from strings.tunnelSettingsTitle(). Content is a LazyItemScope extension, so it is meant to be
 * emitted as an item of a lazy list.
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

/**
 * Header row with back navigation arrow and the screen title.
 */
internal class TunnelHeaderRow(
    private val onBackClick: () -> Unit,
    private val strings: AppStrings,
    private val theme: AppColors
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixing the button at 32dp keeps the arrow compact next to the 22sp title. The
            // arrow's tint uses the accent color.
            IconButton(onClick = onBackClick, modifier = Modifier.size(32.dp)) {
                // The accessibility label is a fixed literal, unlike the title, which is taken
                // from strings.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = theme.accent())
            }
            Text(strings.tunnelSettingsTitle(), color = theme.textPrimary(), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
