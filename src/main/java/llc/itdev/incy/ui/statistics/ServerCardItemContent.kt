/*
 * Supplies the item content for a lazy list of servers: for each index it wraps a
 * ServerCardContent for servers[index] in renderSubscriptionServerRowContainer.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

internal class ServerCardItemContent(val servers: List<VLESSConfig>, val serverList: List<Any?>, val vpnViewModel: VpnViewModel, val serversViewModel: ServersViewModel, val isLastVisible: Boolean, val selectedServer: State<VLESSConfig?>, val pingState: State<Set<String>>, val favoriteKeysState: State<Set<String>>, val infoTarget: MutableState<VLESSConfig?>, val copied: MutableState<Boolean>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val server = servers.get(index)
        // The first argument marks the final row, e.g. index 4 of a five-entry serverList
        // gives true.
        renderSubscriptionServerRowContainer(index == serverList.lastIndex) { ServerCardContent(server, vpnViewModel, serversViewModel, isLastVisible, selectedServer, pingState, favoriteKeysState, infoTarget, copied)() }
    }
}
