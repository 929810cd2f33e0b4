/*
 * Rows shared by the settings screens: switch rows, navigation rows, label/value rows, a slider
 * and a stepper. Each reads its colours from LocalAppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI
import kotlin.math.roundToInt
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * A switch row when [checked] is given, otherwise a navigation row that calls [onClick].
 * [tint] colours the icon; unspecified means the accent.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    icon: ImageVector? = null,
    tint: Color = Color.Unspecified,
    checked: Boolean? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    if (checked != null) {
        SwitchRowBody(title, subtitle, checked, enabled = true) { onCheckedChange?.invoke(it) }
    } else {
        NavigationRowBody(title, subtitle, icon, tint, onClick)
    }
}

/** Thin divider between rows of a card. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        color = LocalAppColors.current.divider.copy(alpha = 0.5f)
    )
}

/** Title, subtitle and switch. DesktopWindowsItemContent passes the state as [value]. */
@Composable
fun SettingsSwitchItem(
    title: String,
    subtitle: String,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
    value: Boolean = checked,
) = SwitchRowBody(title, subtitle, value, enabled = true, onCheckedChange = onCheckedChange)

/** Title, subtitle and switch. */
@Composable
fun SettingsToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SwitchRowBody(title, subtitle, checked, enabled = true, onCheckedChange = onCheckedChange)

/** Title, subtitle and switch. SettingsDnsItem passes the title as [label]. */
@Composable
fun SettingsSwitch(
    title: String = "",
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String = title,
) = SwitchRowBody(label, subtitle, checked, enabled = true, onCheckedChange = onCheckedChange)

/** Title, subtitle and switch; a locked row shows its value but cannot be switched. */
@Composable
fun settingsRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    isLocked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) = SwitchRowBody(title, subtitle, checked, enabled = !isLocked, onCheckedChange = onCheckedChange)

/** Title, subtitle and switch inside a route card. */
@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SwitchRowBody(title, subtitle, checked, enabled = true, onCheckedChange = onCheckedChange)

/**
 * A navigation row with icon, title and subtitle, or, when [content] is given, a titled card
 * holding it. Callers name the title [label] and the icon colour [iconTint] or [accentColor] in
 * places; the first specified colour is used, otherwise the accent.
 */
@Composable
fun SettingsItem(
    title: String = "",
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    icon: ImageVector? = null,
    tint: Color = Color.Unspecified,
    label: String = title,
    iconTint: Color = Color.Unspecified,
    accentColor: Color = Color.Unspecified,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    if (content != null) {
        SettingsSection(label, icon, content)
    } else {
        val color = listOf(tint, iconTint, accentColor).firstOrNull { it.isSpecified } ?: Color.Unspecified
        NavigationRowBody(label, subtitle, icon, color, onClick)
    }
}

/** Row for a link or an action, with an optional subtitle. */
@Composable
fun SettingsActionItem(title: String, subtitle: String? = null, onClick: () -> Unit) =
    NavigationRowBody(title, subtitle, null, Color.Unspecified, onClick)

/** Navigation row with icon, title and subtitle. */
@Composable
fun SettingsNavigationItem(title: String, subtitle: String, onClick: () -> Unit, icon: ImageVector, iconTint: Color) =
    NavigationRowBody(title, subtitle, icon, iconTint, onClick)

/** Navigation row with icon, title and subtitle; the row form of settingsLink. */
@Composable
fun settingsLink(title: String, subtitle: String, onClick: () -> Unit, icon: ImageVector, iconTint: Color) =
    NavigationRowBody(title, subtitle, icon, iconTint, onClick)

/** Label on the left, value on the right. */
@Composable
fun InfoRow(label: String, value: String) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = colors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(value, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** Label and value, as [InfoRow]. */
@Composable
fun SettingsInfoItem(label: String, value: String) = InfoRow(label, value)

/** Label and a web address; tapping opens the address in the browser. */
@Composable
fun SettingsLinkRow(label: String, url: String) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { openInBrowser(url) }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = colors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(url, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Integer slider over [range] in steps of [steps] (so 60..600 with 30 stops at 60, 90, … 600).
 * The thumb moves locally while dragging; [onValueChange] gets the value on release.
 */
@Composable
fun SettingsSlider(
    title: String,
    subtitle: String,
    value: Int,
    unit: String,
    range: IntRange,
    steps: Int,
    onValueChange: (Int) -> Unit
) {
    val colors = LocalAppColors.current
    var position by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
            }
            Text("${position.roundToInt()}$unit", color = colors.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Slider(
            value = position,
            onValueChange = { position = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = ((range.last - range.first) / steps.coerceAtLeast(1) - 1).coerceAtLeast(0),
            onValueChangeFinished = { onValueChange(position.roundToInt()) },
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.accent.copy(alpha = 0.2f)
            )
        )
    }
}

/** "[label], [unit]" with minus and plus buttons around "[value][suffix]", kept within [range]. */
@Composable
fun ColumnScope.timeoutPicker(
    label: String,
    unit: String,
    value: Int,
    suffix: String,
    range: IntRange,
    step: Int,
    onChange: (Int) -> Unit
) {
    val colors = LocalAppColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label, $unit", Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
        IconButton(onClick = { onChange((value - step).coerceIn(range)) }, enabled = value > range.first) {
            DecreaseIcon(colors)()
        }
        Text("$value$suffix", color = colors.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = { onChange((value + step).coerceIn(range)) }, enabled = value < range.last) {
            IncreaseIcon(colors)()
        }
    }
}

@Composable
private fun SwitchRowBody(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.accent,
                uncheckedThumbColor = colors.textMuted,
                uncheckedTrackColor = colors.border
            )
        )
    }
}

@Composable
private fun NavigationRowBody(
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    tint: Color,
    onClick: (() -> Unit)?
) {
    val colors = LocalAppColors.current
    val iconColor = if (tint.isSpecified) tint else colors.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
            }
        }
        if (onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textSecondary
            )
        }
    }
}

/** Platforms without desktop support and malformed addresses leave the screen as it is. */
internal fun openInBrowser(url: String) {
    try { Desktop.getDesktop().browse(URI(url)) } catch (_: Exception) { }
}
