/*
 * Lays out the three advanced-settings sliders inside a column: idle timeout, TCP connection limit
 * and UDP connection limit, with a faint divider between each pair. Each slider reads its value
 * from a State supplied by the caller and sends changes straight to the matching AppSettings
 * setter. The slider shows only what its State holds, so a change appears on screen only once the
 * caller's State reflects the new setting.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class AdvancedSettingsSliderColumn(
    private val strings: AppStrings,
    private val appSettings: AppSettings,
    private val theme: AppColors,
    private val timeoutSeconds: State<Int>,
    private val tcpMaxConnections: State<Int>,
    private val udpMaxConnections: State<Int>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The timeout runs from 60 to 600 and is labelled "s", which is one to ten minutes.
        SettingsSlider(
            title = strings.timeoutTitle(),
            subtitle = strings.timeoutDescription(),
            value = timeoutSeconds.value,
            unit = "s",
            range = 60..600,
            steps = 30,
            onValueChange = { appSettings.setIdleTimeout(it) }
        )
        // Each divider uses the theme's outline colour at 30% opacity, with 4 dp of space above
        // and below.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline().copy(alpha = 0.3f)
        )

        // The TCP and UDP limits are plain counts with an empty unit. The UDP range (32..512) is
        // exactly half the TCP range (64..1024), and in each case the steps value equals the
        // range's lower bound.
        SettingsSlider(
            title = strings.tcpConnectionsTitle(),
            subtitle = strings.tcpConnectionsDescription(),
            value = tcpMaxConnections.value,
            unit = "",
            range = 64..1024,
            steps = 64,
            onValueChange = { appSettings.setTcpMaxConnections(it) }
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline().copy(alpha = 0.3f)
        )

        SettingsSlider(
            title = strings.udpConnectionsTitle(),
            subtitle = strings.udpConnectionsDescription(),
            value = udpMaxConnections.value,
            unit = "",
            range = 32..512,
            steps = 32,
            onValueChange = { appSettings.setUdpMaxConnections(it) }
        )
    }
}
