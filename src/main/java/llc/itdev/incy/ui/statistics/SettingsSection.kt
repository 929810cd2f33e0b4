/*
 * Titled cards and expandable rows shared by the settings, routing and URL-scheme screens. Each
 * reads its colours from LocalAppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.LocalAppColors

/** Card on the surface colour with an optional icon and a title above its content. */
@Composable
fun SettingsSection(title: String, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
            }
            Text(title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** The same titled card as [SettingsSection]. */
@Composable
fun SettingsCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(title, icon, content)

/** The same titled card as [SettingsSection]. */
@Composable
fun settingsItem(title: String, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(title, icon, content)

/** Titled card of the routing editor. */
@Composable
fun EditorSection(title: String, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(title, null, content)

/** Titled card with an icon; the block form of SettingsRow. */
@Composable
fun SettingsRow(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(title, icon, content)

/** Titled card with an icon; the block form of settingsLink. */
@Composable
fun settingsLink(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(title, icon, content)

/** Small heading between list items. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp),
        color = LocalAppColors.current.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/** Row with a title and subtitle that shows [content] below it while [expanded]. */
@Composable
fun ExpandableSection(
    title: String,
    subtitle: String,
    expanded: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) = ExpandableBlock(title, subtitle, expanded, onClick, content)

/** Expandable row that shows its current [value] under the [label]. */
@Composable
fun ExpandableSettingsRow(
    label: String,
    value: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) = ExpandableBlock(label, value, expanded, onToggle, content)

/** Expandable row; tapping the header calls [onCollapse], which flips [expanded]. */
@Composable
fun settingsExpandableRow(
    title: String,
    subtitle: String,
    expanded: Boolean,
    onCollapse: () -> Unit,
    collapseContent: @Composable ColumnScope.() -> Unit
) = ExpandableBlock(title, subtitle, expanded, onCollapse, collapseContent)

@Composable
private fun ExpandableBlock(
    title: String,
    subtitle: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalAppColors.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onToggle)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
            }
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                tint = colors.textSecondary
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    }
}
