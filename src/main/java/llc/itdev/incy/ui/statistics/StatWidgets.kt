/*
 * Small widgets of the statistics, subscription, DNS and server-info screens. Colours come from
 * LocalAppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.DNSType
import llc.itdev.incy.presentation.theme.LocalAppColors

/** Card with an icon in [color], a large [value] and its [title] below. */
@Composable
fun QuickStatCard(icon: ImageVector, title: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // Colours come from the composition local, so a theme change there recomposes the card.
    val colors = LocalAppColors.current
    // The caller's modifier is applied first, so any size or spacing it sets lies outside the
    // rounded clip. Clip then background makes the fill rounded, and the padding that follows
    // insets the content 16dp inside the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .padding(16.dp)
    ) {
        // The icon has no content description because the value and title texts below carry the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        Spacer(Modifier.height(8.dp))
        // The value is drawn above the title, larger and bold, so the number is read first.
        Text(value, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(title, color = colors.textSecondary, fontSize = 12.sp)
    }
}

/** Link row of the subscription dialog: an icon badge in [color] and [text]; tapping calls [onClick]. */
@Composable
fun SubscriptionLinkRow(icon: ImageVector, text: String, color: Color, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // Clickable is applied before padding, so the whole row, padding included, responds to a tap.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is a 26dp rounded square filled with the accent colour at 15% alpha, behind a
        // 14dp icon in the full colour.
        Box(
            modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left over, which pushes the trailing icon to the
        // end of the row.
        Text(text, Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
        // The auto-mirrored icon flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.textSecondary
        )
    }
}

/** One chip per [DNSType]; the chip of [type] is highlighted in [color], and a tap goes to [onSelect]. */
@Composable
fun DnsTypeSelector(type: DNSType, onSelect: (DNSType) -> Unit, color: Color) {
    val colors = LocalAppColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips follow the declaration order of DNSType.entries, and weight(1f) on each gives them
        // equal widths.
        DNSType.entries.forEach { option ->
            val selected = option == type
            // The selected chip gets a 15% tint of the colour and a border in the colour itself.
            // The others use the input background and the theme border. Tapping any chip,
            // including the selected one, calls onSelect.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) color.copy(alpha = 0.15f) else colors.inputBackground)
                    .border(1.dp, if (selected) color else colors.border, RoundedCornerShape(8.dp))
                    .clickable { onSelect(option) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Used as an expression, this when must cover every DNSType constant, so adding a
                // constant will not compile until it has a label here.
                Text(
                    when (option) {
                        DNSType.IP -> "IP"
                        DNSType.DOH -> "DoH"
                        DNSType.DOT -> "DoT"
                    },
                    color = if (selected) color else colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/** Rows of the server info dialog. */
object ServersScreenHelpers {
    /** Read-only label and value. */
    @Composable
    fun showInfoRow(label: String, value: String) = InfoRow(label, value)
}
