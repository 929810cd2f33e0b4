/*
 * Adds one lazy list row for each config in items. Each row is wrapped by
 * renderSubscriptionServerRowContainer and filled by invoking the composable that
 * ServerCardContent returns for that config and the shared states.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

fun LazyListScope.ConfigListItems(
    items: List<VLESSConfig>,
    configs: List<VLESSConfig>,
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    isLastItem: Boolean,
    selectedConfig: State<VLESSConfig?>,
    busyIds: State<Set<String>>,
    favoriteIds: State<Set<String>>,
    infoTarget: MutableState<VLESSConfig?>,
    copied: MutableState<Boolean>
) {
    itemsIndexed(items) { index, config ->
        val isLast = index == items.lastIndex
        renderSubscriptionServerRowContainer(isLast) {
            ServerCardContent(
                config, vpnViewModel, serversViewModel, isLastItem, selectedConfig, busyIds, favoriteIds, infoTarget, copied
            )()
        }
    }
}
