/*
 * Parts of the home screen that its list items call: the status header with the session timer and
 * traffic, the connect button, the selected server's card, the collapsible servers card and the
 * section divider. Colours come from LocalAppColors, text from LocalAppStrings.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.util.DurationFormatter

/** Divider between the connection part of the home screen and its servers card. */
@Composable
internal fun HomeScreenDivider() {
    // Padding comes before height, so the 12.dp sits outside the line; background comes after, so
    // only the 1.dp line is painted. The item is 25.dp tall in all.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 12.dp).height(1.dp)
            .background(LocalAppColors.current.divider.copy(alpha = 0.5f))
    )
}

/** Status, the time since the connection came up ([elapsed], ms) and the traffic of [session]. */
@Composable
internal fun ConnectionStatusHeader(session: Session?, elapsed: Long, isConnected: Boolean) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8.dp dot in statusColor, the same colour as the status text beside it.
            Box(Modifier.size(8.dp).clip(CircleShape).background(colors.statusColor))
            Spacer(Modifier.width(8.dp))
            Text(
                (if (isConnected) strings.statusConnected else strings.statusDisconnected).uppercase(),
                color = colors.statusColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        // LocalContentColor tints the icons and the traffic texts, which set no colour of their
        // own, with textSecondary. The timer text overrides it with textPrimary.
        CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HomeScreenLambdas.scheduleIcon()
                Spacer(Modifier.width(4.dp))
                // While disconnected, the timer always shows zero, even if elapsed still holds an
                // earlier value.
                Text(DurationFormatter.format(if (isConnected) elapsed else 0L), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                HomeScreenLambdas.arrowUpIcon()
                Spacer(Modifier.width(2.dp))
                // A null session shows zeros. Each side gives the rate per second, then the
                // running total, formatted by formatBytes.
                Text("${formatBytes(session?.uplinkBytesPerSec ?: 0)}/s · ${formatBytes(session?.totalUplinkBytes ?: 0)}", fontSize = 12.sp)
                Spacer(Modifier.width(16.dp))
                HomeScreenLambdas.arrowDownIcon()
                Spacer(Modifier.width(2.dp))
                Text("${formatBytes(session?.downlinkBytesPerSec ?: 0)}/s · ${formatBytes(session?.totalDownlinkBytes ?: 0)}", fontSize = 12.sp)
            }
        }
    }
}

/** The connect button: one tap connects or disconnects ([onClick]); in-between states show a spinner. */
@Composable
internal fun ConnectButton(status: ConnectionState, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // The three transitional states count as busy: the button stops taking taps and shows a
    // spinner.
    val busy = status == ConnectionState.CONNECTING || status == ConnectionState.DISCONNECTING || status == ConnectionState.RECONNECTING
    val connected = status == ConnectionState.CONNECTED
    // The label names the next action: while connected it offers disconnect. Every state not
    // listed, ERROR included, falls to the else branch and offers connect.
    val label = when (status) {
        ConnectionState.CONNECTED -> strings.trayDisconnect()
        ConnectionState.CONNECTING -> strings.statusConnecting
        ConnectionState.DISCONNECTING -> strings.statusDisconnecting
        ConnectionState.RECONNECTING -> strings.statusReconnecting
        else -> strings.trayConnect()
    }
    // The tone is accent when connected, the error colour in ERROR and muted otherwise. It colours
    // both the ring and the icon.
    val tone = if (connected) colors.accent else if (status == ConnectionState.ERROR) colors.error else colors.textMuted
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Clip comes before clickable, so the ripple stays inside the 132.dp circle. enabled =
        // !busy drops taps during a transition, so onClick cannot fire again mid-change.
        Box(
            modifier = Modifier.size(132.dp).clip(CircleShape)
                .background(if (connected) colors.accent.copy(alpha = 0.18f) else colors.surface)
                .border(3.dp, tone, CircleShape)
                .clickable(enabled = !busy, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // A 124.dp spinner inside the 132.dp circle leaves 4.dp on each side, just inside the
            // 3.dp border.
            if (busy) CircularProgressIndicator(Modifier.size(124.dp), color = colors.accent, strokeWidth = 3.dp)
            // The label doubles as the icon's content description, so screen readers announce the
            // action.
            Icon(Icons.Default.PowerSettingsNew, contentDescription = label, modifier = Modifier.size(52.dp), tint = tone)
        }
        Spacer(Modifier.height(10.dp))
        Text(label, color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** Card of the selected server ([config]; null when none is selected), outlined while connected. */
@Composable
internal fun ServerConfigCard(status: ConnectionState, config: VLESSConfig?) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(colors.surface)
            .border(1.dp, if (status.isConnected()) colors.accent.copy(alpha = 0.6f) else Color.Transparent, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // return@Row leaves the row content early, so only the no-server message is drawn.
        if (config == null) {
            Text(strings.noServerSelected(), color = colors.textMuted, fontSize = 14.sp)
            return@Row
        }
        // A globe stands in when the config yields no flag emoji.
        Text(config.getFlagEmoji() ?: "🌐", fontSize = 22.sp)
        Column(Modifier.weight(1f)) {
            Text(config.displayName(), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows protocol name, address and port on one ellipsised line; for example, address
            // example.org and port 443 end in "example.org:443".
            Text("${config.protocol.name} · ${config.address}:${config.port}", color = colors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // With no measured latency, the speed row is left out. A negative value marks a failed
        // check and shows ✕ in the error colour, so -1 gives ✕ and 87 gives "87 ms".
        config.latencyMs?.let { ms ->
            CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenLambdas.speedIcon()
                    Spacer(Modifier.width(4.dp))
                    Text(if (ms < 0) "✕" else "$ms ms", color = if (ms < 0) colors.error else colors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Header of the collapsible servers card: [count] servers; tapping it calls [onToggle]
 * ([expanded] turns the arrow), the arrow button [onOpen]s the servers screen. [isLast] rounds the
 * bottom when no rows follow.
 */
@Composable
internal fun ServerListCardHeader(count: Int, expanded: Boolean, isLast: Boolean, onToggle: () -> Unit, onOpen: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // When isLast is true (no server rows follow), all four corners are rounded. Otherwise only
    // the top ones are, so the rows below join flush.
    val shape = if (isLast) RoundedCornerShape(14.dp) else RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
    // The whole header toggles the card through onToggle; the padding sits after clickable, so it
    // counts toward the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(colors.surface).clickable(onClick = onToggle)
            .padding(start = 14.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
        Text(strings.serverCount(count), color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // The arrow has its own clickable inside the toggling row. A tap on it is taken by the
        // inner clickable and calls onOpen, not onToggle. The 6.dp padding after clickable makes a
        // 30.dp touch target around an 18.dp glyph.
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, contentDescription = strings.serversTitle(),
            modifier = Modifier.size(30.dp).clip(CircleShape).clickable(onClick = onOpen).padding(6.dp), tint = colors.textSecondary,
        )
        // The expand icon has no click handler, so taps on it reach the row and toggle the card.
        Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.textSecondary)
    }
}
