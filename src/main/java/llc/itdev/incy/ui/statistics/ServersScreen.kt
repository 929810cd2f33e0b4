package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.VpnViewModel

/** Servers: subscriptions and their servers, search, ping, and the dialogs to add and edit them. */
@Composable
fun ServersScreen(vpnViewModel: VpnViewModel, serversViewModel: ServersViewModel, submitAction: SubmitAction, onBack: () -> Unit) {
    androidx.compose.material3.Text("Servers")
}
