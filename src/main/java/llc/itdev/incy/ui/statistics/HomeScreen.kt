package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

/** Home: the connect button, status, the selected server and the way to the servers and settings. */
@Composable
fun HomeScreen(
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    appSettings: AppSettings,
    expandedState: MutableState<Boolean>,
    onOpenServers: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    androidx.compose.material3.Text("Home")
}
