/*
 * Selectable card of the routing editor: one per outbound (direct, proxy, block). Colours come
 * from LocalAppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.RadioButtonUnchecked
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
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * Card titled [title] in [color]; tapping the header calls [onClick]. The header shows how many
 * domain and IP entries the route holds, and [content] (the editors) shows while [selected].
 */
@Composable
fun RouteCard(
    title: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
    domainsCount: Int,
    ipsCount: Int,
    content: @Composable ColumnScope.() -> Unit
) {
    // Theme colours supply the unselected fill, the unselected border and the text tints; the
    // selected look uses only the caller's [color].
    val colors = LocalAppColors.current
    // When selected, the fill is [color] at 8% alpha with a 2 dp border in [color]; otherwise it
    // is the theme surface with a 1 dp theme border. Clipping before the background keeps the fill
    // inside the 12 dp corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) color.copy(alpha = 0.08f) else colors.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) color else colors.border, RoundedCornerShape(12.dp))
    ) {
        // Only this header row is clickable, so taps inside the expanded editors never call
        // onClick. Padding follows clickable, so the 16 dp inset is part of the tap target.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A check circle when selected and an empty circle otherwise, both in the route
            // colour. The null description leaves the icon out of accessibility announcements.
            Icon(
                if (selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = color
            )
            // weight(1f) gives the title all spare width, which holds the two counts at the end of
            // the row.
            Text(title, Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Domains go first with the globe icon, then IPs with the DNS icon. BlockSection
            // declares these parameters the other way round, but it still passes domainsCount here
            // and ipsCount next.
            RouteCount(Icons.Default.Language, domainsCount)
            RouteCount(Icons.Default.Dns, ipsCount)
        }
        // content is composed only while selected, so any state remembered inside it is dropped
        // when the card is deselected.
        if (selected) {
            // The side and bottom padding match the header's 16 dp. There is no top padding, so
            // the 4 dp spacer alone separates the editors from the header.
            Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                Spacer(Modifier.height(4.dp))
                content()
            }
        }
    }
}

/** The block route's card: [RouteCard] under the names its caller uses. */
@Composable
fun BlockSection(
    title: String,
    color: Color,
    checked: Boolean,
    onToggle: () -> Unit,
    ipsCount: Int,
    domainsCount: Int,
    content: @Composable ColumnScope.() -> Unit
) = RouteCard(title, color, checked, onToggle, domainsCount, ipsCount, content)

/**
 * Shows an icon and a number in the secondary text colour. The count is printed as is, so 0 still
 * shows as "0".
 */
@Composable
private fun RouteCount(icon: ImageVector, count: Int) {
    val colors = LocalAppColors.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.textSecondary)
        Text(count.toString(), color = colors.textSecondary, fontSize = 12.sp)
    }
}
