package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel

/** The main settings list. */
@Composable
fun SettingsScreen(
    appSettings: AppSettings,
    themeViewModel: ThemeViewModel,
    statisticsActions: StatisticsActions,
    vpnViewModel: VpnViewModel,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    androidx.compose.material3.Text("Settings")
}

/** One settings page opened from the settings list (or from another page). */
@Composable
fun SettingsDestinationScreen(
    destination: SettingsDestination,
    appSettings: AppSettings,
    themeViewModel: ThemeViewModel,
    statisticsActions: StatisticsActions,
    routingViewModel: RoutingViewModel,
    vpnViewModel: VpnViewModel,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    when (destination) {
        SettingsDestination.TUNNEL_LOGS -> TunnelLogsScreen(onBack)
        SettingsDestination.ROUTING -> RoutingScreen(routingViewModel, onBack)
        else -> androidx.compose.material3.Text(destination.name)
    }
}
