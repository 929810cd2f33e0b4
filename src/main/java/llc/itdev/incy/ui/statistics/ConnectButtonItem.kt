/*
 * Shows the connect button for the current connection state; pressing it asks the view model to
 * toggle the connection.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.ping.VpnViewModel

@Composable
internal fun LazyItemScope.ConnectButtonItem(
    viewModel: VpnViewModel,
    statusState: State<ConnectionState>
) {
    ConnectButton(statusState.value) { viewModel.toggleConnection() }
}
