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
    viewModel: VpnViewModel,
    configActions: ServersViewModel,
    isSelected: Boolean,
    activeState: State<VLESSConfig?>,
    pingState: State<Set<String>>,
    statsState: State<Set<String>>,
    selectedState: MutableState<VLESSConfig?>,
    dialogState: MutableState<Boolean>
) {
    itemsIndexed(items) { index, config ->
        val isLast = index == items.lastIndex
        renderSubscriptionServerRowContainer(isLast) {
            // Only config differs per row; every other argument is shared.
            ServerCardContent(
                config, viewModel, configActions, isSelected, activeState, pingState, statsState, selectedState, dialogState
            )()
        }
    }
}
