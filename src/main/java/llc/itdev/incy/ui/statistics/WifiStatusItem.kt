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
private fun applyFirst(settings: AppSettings, value: Boolean) {
    settings.isFirst = value
}

private fun applySecond(settings: AppSettings, value: Boolean) {
    settings.isSecond = value
}

private fun applyThird(settings: AppSettings, value: Boolean) {
    settings.isThird = value
}

private fun applyFourth(settings: AppSettings, value: Boolean) {
    settings.isFourth = value
}

private fun applyFifth(settings: AppSettings, value: Boolean) {
    settings.isFifth = value
}

private fun applySixth(settings: AppSettings, value: Boolean) {
    settings.isSixth = value
}

/**
 * The six State parameters are only read here and never written. A tapped switch therefore shows
 * its new position only once the matching State changes after the write to settings.
 */
class WifiStatusItem(
    private val strings: AppStrings,
    private val settings: AppSettings,
    private val palette: AppColors,
    private val toggleOneState: androidx.compose.runtime.State<Boolean>,
    private val toggleTwoState: androidx.compose.runtime.State<Boolean>,
    private val toggleThreeState: androidx.compose.runtime.State<Boolean>,
    private val toggleFourState: androidx.compose.runtime.State<Boolean>,
    private val toggleFiveState: androidx.compose.runtime.State<Boolean>,
    private val toggleSixState: androidx.compose.runtime.State<Boolean>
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
                toggleOneState.value
            ) { applyFirst(settings, it) }
            SettingsToggleRow(
                strings.disconnectOnSleepTitle(),
                strings.disconnectOnSleepSubtitle(),
                toggleTwoState.value
            ) { applySecond(settings, it) }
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
                toggleThreeState.value
            ) { applyThird(settings, it) }

            // The fourth toggle is only shown while the third one is on
            if (toggleThreeState.value) {
                // Reading toggleThreeState.value during composition makes Compose recompose when
                // it changes, which adds or removes this row. Nothing shown here clears
                // settings.isFourth when the row disappears, so its last value persists.
                SettingsToggleRow(
                    strings.lanHotspotTitle(),
                    strings.lanHotspotSubtitle(),
                    toggleFourState.value
                ) { applyFourth(settings, it) }
            }

            SettingsToggleRow(
                strings.lanThroughVpnTitle(),
                strings.lanThroughVpnSubtitle(),
                toggleFiveState.value
            ) { applyFifth(settings, it) }

            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = palette.dividerColor().copy(alpha = 0.5f)
            )
            SettingsToggleRow(
                strings.blockSocksUdpTitle(),
                strings.blockSocksUdpSubtitle(),
                toggleSixState.value
            ) { applySixth(settings, it) }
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
