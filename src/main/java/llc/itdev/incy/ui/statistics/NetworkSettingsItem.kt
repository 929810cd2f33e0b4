/*
 * Builds a settings section, titled by wifiTitle with a Wi-Fi icon, as lazy-list item content. The
 * class is itself a function of type LazyItemScope.() -> Unit, so an instance can be handed
 * directly to a lazy list as an item. Each of six switch rows reads its checked value from an
 * injected State<Boolean>. Changes go to a file-private helper that writes the matching flag on
 * the shared AppSettings. Labels come from AppStrings and colours from AppColors, and the
 * section ends with a two-line text block.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * Each applyX helper assigns exactly one Boolean property on the AppSettings it is given. The
 * toggle rows below pass the switch's new value as the lambda argument.
 */
private fun applyKillSwitch(settings: AppSettings, value: Boolean) {
    settings.killSwitchEnabled = value
}

private fun applyDisconnectOnSleep(settings: AppSettings, value: Boolean) {
    settings.disconnectOnSleepEnabled = value
}

private fun applyAllowLan(settings: AppSettings, value: Boolean) {
    settings.lanConnectionsAllowed = value
}

private fun applyLanHotspot(settings: AppSettings, value: Boolean) {
    settings.lanHotspotAllowed = value
}

private fun applyLanViaProxy(settings: AppSettings, value: Boolean) {
    settings.lanViaProxyAllowed = value
}

private fun applySocks5BlockUdp(settings: AppSettings, value: Boolean) {
    settings.socks5UdpBlocked = value
}

/**
 * The six State parameters are only read here and never written. A tapped switch therefore shows
 * its new position only once the matching State changes after the write to settings.
 */
class NetworkSettingsItem(
    private val strings: AppStrings,
    private val settings: AppSettings,
    private val palette: AppColors,
    private val killSwitchState: androidx.compose.runtime.State<Boolean>,
    private val disconnectOnSleepState: androidx.compose.runtime.State<Boolean>,
    private val allowLanState: androidx.compose.runtime.State<Boolean>,
    private val lanHotspotState: androidx.compose.runtime.State<Boolean>,
    private val lanViaProxyState: androidx.compose.runtime.State<Boolean>,
    private val blockUdpState: androidx.compose.runtime.State<Boolean>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    /**
     * When the instance is called as LazyItemScope.() -> Unit, Kotlin passes the lambda receiver
     * in as the scope parameter.
     */
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        SettingsSection(
            strings.wifiTitle(),
            Icons.Default.Wifi
        ) {
            // Arguments are title, subtitle, current checked value and a callback receiving the
            // new value. Every row below follows this same order.
            SettingsToggleRow(
                strings.killSwitchTitle(),
                strings.killSwitchSubtitle(),
                killSwitchState.value
            ) { applyKillSwitch(settings, it) }
            SettingsToggleRow(
                strings.disconnectOnSleepTitle(),
                strings.disconnectOnSleepSubtitle(),
                disconnectOnSleepState.value
            ) { applyDisconnectOnSleep(settings, it) }
            // Together with the second divider, this splits the rows into groups: toggles one and
            // two, toggles three to five, and toggle six. Both dividers use the palette's divider
            // colour at half opacity.
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = palette.dividerColor().copy(alpha = 0.5f)
            )
            SettingsToggleRow(
                strings.allowLanTitle(),
                strings.allowLanSubtitle(),
                allowLanState.value
            ) { applyAllowLan(settings, it) }

            // The fourth toggle is only shown while the third one is on
            if (allowLanState.value) {
                // Reading allowLanState.value during composition makes Compose recompose when
                // it changes, which adds or removes this row. Nothing shown here clears
                // settings.lanHotspotAllowed when the row disappears, so its last value persists.
                SettingsToggleRow(
                    strings.lanHotspotTitle(),
                    strings.lanHotspotSubtitle(),
                    lanHotspotState.value
                ) { applyLanHotspot(settings, it) }
            }

            SettingsToggleRow(
                strings.lanThroughVpnTitle(),
                strings.lanThroughVpnSubtitle(),
                lanViaProxyState.value
            ) { applyLanViaProxy(settings, it) }

            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = palette.dividerColor().copy(alpha = 0.5f)
            )
            SettingsToggleRow(
                strings.blockSocksUdpTitle(),
                strings.blockSocksUdpSubtitle(),
                blockUdpState.value
            ) { applySocks5BlockUdp(settings, it) }
            // The Column's weight of 1f gives it all the width left in the row, so long texts wrap
            // rather than push past the edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The primary line is 14 sp medium weight in the main text colour. The
                    // secondary line below is 11 sp in the secondary colour.
                    Text(
                        text = strings.appliedOnConnectHint(),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = palette.textColor()
                    )
                    Text(
                        text = strings.reconnectHint(),
                        fontSize = 11.sp,
                        color = palette.secondaryTextColor()
                    )
                }
            }
        }
    }
}
