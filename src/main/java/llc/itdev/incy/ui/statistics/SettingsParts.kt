/*
 * Parts the settings pieces call: the statistics cards, the SOCKS5 body, the theme palette, the
 * connect mode choice and a process row of the per-app list. Colours come from the caller or from
 * LocalAppColors, text from LocalAppStrings.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.platform.RunningProcess
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.AppTheme
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.presentation.theme.ThemeColor
import llc.itdev.incy.util.DurationFormatter

/** The running session: time connected and traffic both ways, or "no data" while disconnected. */
@Composable
fun CurrentSessionCard(session: Session?) {
    // Both values are composition locals, so the card recomposes with the current language and
    // palette without any parameters for them.
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    SettingsSection(strings.currentSessionTitle()) {
        // A null session is the only case that shows the placeholder text; none of the info rows
        // below are built then.
        if (session == null) {
            Box(Modifier.padding(vertical = 4.dp)) { StatValueText(strings)() }
        } else {
            // When connectedAt is null the duration row and its divider are both skipped, so the
            // sent row comes first. The clock is read during composition, so the shown duration
            // changes only when the card recomposes. For example, connectedAt 90,000 ms before now
            // passes 90000 to DurationFormatter.
            val since = session.connectedAt
            if (since != null) {
                InfoRow(strings.durationLabel(), DurationFormatter.format(System.currentTimeMillis() - since))
                SettingsDivider()
            }
            // Each traffic row joins the total and the per-second rate. For example, 1,572,864
            // bytes and 2,048 bytes/s give "1.5 MB · 2.0 KB/s".
            InfoRow(strings.sentLabel(), "${formatBytes(session.totalUplinkBytes)} · ${formatBytes(session.uplinkBytesPerSec)}/s")
            SettingsDivider()
            InfoRow(strings.receivedLabel(), "${formatBytes(session.totalDownlinkBytes)} · ${formatBytes(session.downlinkBytesPerSec)}/s")
        }
        // The status line follows the rows in both branches, and its text and colour switch on the
        // same null check as above.
        Text(
            if (session != null) strings.statusConnected else strings.statusDisconnected,
            color = if (session != null) colors.success else colors.textMuted,
            fontSize = 12.sp
        )
    }
}

/** The server of the last connection and when it started ([time] in epoch milliseconds). */
@Composable
fun LastConnectionCard(name: String, time: Long?) {
    val strings = LocalAppStrings.current
    SettingsSection(strings.lastConnectionTitle()) {
        // A null time shows an em dash. The pattern uses a 24-hour clock, and the default time
        // zone applies, so the same instant can print differently on different devices.
        InfoRow(name, time?.let { SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(it)) } ?: "—")
    }
}

/**
 * The first matching branch wins, so the thresholds are checked from largest to smallest. Each
 * divisor equals its threshold. For example, 1,536 gives "1.5 KB" and 1,023 gives "1023 B". A
 * negative count falls through to the last branch unchanged.
 */
internal fun formatBytes(bytes: Long): String = when {
    // String.format uses the default locale, so the decimal separator may be a comma.
    bytes >= 1L shl 30 -> "%.2f GB".format(bytes / 1073741824.0)
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / 1048576.0)
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Body of the SOCKS5 card: the authentication switch and, while it is on, the username and
 * password with copy buttons. [systemProxyState] is true in system proxy mode, which connects without
 * authentication.
 */
internal class Socks5ItemBody(
    private val settings: AppSettings,
    private val palette: AppColors,
    private val enabledState: State<Boolean>,
    private val credentialsState: State<Pair<String, String>>,
    private val clipboardManager: ClipboardManager,
    private val systemProxyState: State<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        val strings = LocalAppStrings.current
        // The switch writes only to settings. It moves once enabledState reflects the stored
        // value.
        SettingsSwitchItem(
            title = strings.socks5AuthTitle(),
            subtitle = strings.socks5AuthSubtitle(),
            checked = enabledState.value,
            onCheckedChange = { settings.setSocks5AuthEnabled(it) }
        )
        // The same flag drives the switch and this block, so the credentials appear and disappear
        // together with it.
        AnimatedVisibility(enabledState.value) {
            ExpandableItemContent {
                // The pair's first item is shown as the username and its second as the password.
                CredentialRow(strings.socks5UsernameLabel(), credentialsState.value.first)
                SettingsDivider()
                CredentialRow(strings.socks5PasswordLabel(), credentialsState.value.second)
                // The hint sits under the password row and is shown only while system proxy mode
                // is on and authentication is enabled.
                if (systemProxyState.value) {
                    Text(strings.socks5SystemProxyHint(), color = palette.warning, fontSize = 12.sp)
                }
            }
        }
    }

    @Composable
    private fun CredentialRow(label: String, value: String) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = palette.textSecondary, fontSize = 12.sp)
                Text(value, color = palette.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
            // An empty value disables the button, so nothing is copied for a blank field.
            // Otherwise the exact displayed string goes to the clipboard.
            IconButton(onClick = { clipboardManager.setText(AnnotatedString(value)) }, enabled = value.isNotEmpty()) {
                // CopyIconOne is built with the palette and then invoked to emit the icon.
                CopyIconOne(palette)()
            }
        }
    }
}

/** One colour swatch per theme; the chosen one carries a check mark, and a tap sets the theme. */
@Composable
fun ThemeSwatchRow(colors: AppColors, themeViewModel: ThemeViewModel, themeState: State<AppTheme>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Swatches follow the declaration order of ThemeColor.entries, left to right, 12dp apart.
        ThemeColor.entries.forEach { theme ->
            val selected = themeState.value == theme
            // clip comes before background so the accent fill is circular. A selected swatch gets
            // a 3dp textPrimary ring, and every other swatch gets a 1dp outline. A tap only calls
            // setTheme, and the check mark moves when themeState changes.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(theme.accent)
                    .border(if (selected) 3.dp else 1.dp, if (selected) colors.textPrimary else colors.outline, CircleShape)
                    .clickable { themeViewModel.setTheme(theme) },
                contentAlignment = Alignment.Center
            ) {
                if (selected) CheckIconContent(colors)()
            }
        }
    }
}

/** The connect modes: TUN, system proxy or proxy only; a tap stores the mode. */
internal class ModeSelectorContent(
    private val theme: AppColors,
    private val viewModel: AppSettings,
    private val modeState: State<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val strings = LocalAppStrings.current
        // Each key is both the value compared with modeState and the string passed to
        // setConnectMode. A stored mode outside these three leaves every row unselected.
        listOf(
            "tun" to strings.modeTunDescription(),
            "system_proxy" to strings.modeSystemProxyDescription(),
            "proxy_only" to strings.modeProxyOnlyDescription(),
        ).forEach { (mode, description) ->
            val selected = modeState.value == mode
            // A selected row gets a 12% accent fill and a 40% accent border. clickable comes
            // before padding, so the whole padded row is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) theme.accent.copy(alpha = 0.12f) else theme.inputBackground)
                    .border(1.dp, if (selected) theme.accent.copy(alpha = 0.4f) else theme.border, RoundedCornerShape(8.dp))
                    .clickable { viewModel.setConnectMode(mode) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // The title is the raw key in upper case, so "system_proxy" shows as
                    // "SYSTEM_PROXY".
                    Text(mode.uppercase(), color = if (selected) theme.accent else theme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text(description, color = theme.textSecondary, fontSize = 10.sp)
                }
                // Only the selected row gets the check icon, on the right after the weighted text
                // column.
                if (selected) CheckIconContent(theme)()
            }
        }
    }
}

/** A running process: tick box, name and executable path; [isHighlighted] marks a live process. */
@Composable
fun ProcessRow(app: RunningProcess, isSelected: Boolean, isHighlighted: Boolean, palette: AppColors, onClick: () -> Unit) {
    // The background is transparent unless the row is selected, and then it is an 8% accent tint.
    // The click covers the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) palette.accent.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the name text follows it in the same row.
        Icon(
            if (isSelected) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isSelected) palette.accent else palette.textSecondary
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A highlighted process gets a 6dp success-coloured dot and a 6dp gap before its
                // name. Otherwise the name starts at the column edge.
                if (isHighlighted) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(palette.success))
                    Spacer(Modifier.width(6.dp))
                }
                Text(app.name, color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(2.dp))
            // The path is limited to one line and ends in an ellipsis, so long paths do not change
            // the row height.
            Text(
                app.executablePath,
                color = palette.textSecondary,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
