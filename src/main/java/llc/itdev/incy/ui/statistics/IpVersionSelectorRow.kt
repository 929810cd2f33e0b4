/*
 * Draws a row of three equal-width tiles for choosing the IP version: ipv4, ipv6 or auto. Which
 * tile is highlighted depends only on the observed selectedIpVersion State. A click writes the
 * chosen value to AppSettings through setIpVersion and never changes that State directly. The
 * highlight therefore moves only when whatever feeds selectedIpVersion reports the new value.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Selector for the IP version: ipv4, ipv6 or auto.
 */
internal class IpVersionSelectorRow(
    private val theme: AppColors,
    private val settings: AppSettings,
    private val selectedIpVersion: State<String>
) {
    /**
     * Only forwards the choice to setIpVersion. Content passes in the class's own settings field,
     * so the parameter and the field refer to the same object.
     */
    private fun selectIpVersion(settings: AppSettings, version: String) {
        settings.setIpVersion(version)
    }

    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
                // Each literal does two jobs: it is compared with the State value, and it is shown
                // uppercased as the label. A stored value must match exactly, for example "ipv6"
                // highlights the tile labeled "IPV6". A value outside these three highlights no
                // tile.
                listOf("ipv4", "ipv6", "auto").forEach { version ->
                    val isSelected = selectedIpVersion.value == version
                    // weight(1f) on each of the three tiles splits the row width into equal
                    // thirds, after the two 8dp gaps that spacedBy adds.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isSelected) theme.accent().copy(alpha = 0.15f) else theme.surface()
                            )
                            .border(
                                1.dp,
                                if (isSelected) theme.accent() else theme.border(),
                                RoundedCornerShape(8.dp)
                            )
                            .clickable { selectIpVersion(settings, version) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected and unselected tiles use different label colors, so the label
                        // color tracks the same isSelected check as the background and border.
                        Text(
                            text = version.uppercase(),
                            color = if (isSelected) theme.accent() else theme.textSecondary(),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

        }
    }
}
