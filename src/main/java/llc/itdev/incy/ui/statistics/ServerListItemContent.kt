/*
 * Renders one row of a lazy server list. It takes the config at the given index, works out whether
 * this is the final row, and wraps a ServerItemRow in the row container. Selection, ping results
 * and the id being pinged are passed on as State holders rather than unwrapped here.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

class ServerListItemContent(
    private val configs: List<VLESSConfig>,
    private val itemList: List<VLESSConfig>,
    private val vpnViewModel: VpnViewModel,
    private val serversViewModel: ServersViewModel,
    private val indent: Boolean,
    private val selectedState: State<String?>,
    private val pingState: State<Map<String, Int>>,
    private val pingingIdState: State<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside `configs` throws here.
        val config = configs[index]
        // Last-row status is measured against `itemList`, not `configs`. With three entries in
        // `itemList`, only index 2 gives true.
        val isLast = index == itemList.lastIndex
        renderSubscriptionServerRowContainer(isLast) {
            ServerItemRow(
                config,
                vpnViewModel,
                serversViewModel,
                indent,
                selectedState,
                pingState,
                pingingIdState
            )()
        }
    }
}
