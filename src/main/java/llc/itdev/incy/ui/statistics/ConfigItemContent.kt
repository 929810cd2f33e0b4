package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

internal class ConfigItemContent(
    private val config: VLESSConfig,
    private val callbacks: VpnViewModel,
    private val listener: ServersViewModel,
    private val isActive: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val selectedIds: State<Set<String>>,
    private val pendingIds: State<Set<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The highlight comes from the single selected config, matched by id. The constructor's
        // isActive only sets indentation.
        val isSelected = getConfigValue(selectedConfig)?.id == config.id
        val inMultiSelection = getStringSetValue(selectedIds).contains(config.id)
        // Pending favourites are matched by config.key, while multi-selection uses config.id.
        val isPendingFavorite = getStringSetState(pendingIds).contains(config.key)
        // Remembered per config, so a row keeps the same callback instances across recompositions.
        val onSelect = remember(callbacks, config) { { callbacks.selectConfig(config) } }
        val onPing = remember(listener, config) { { listener.pingConfig(config) } }
        val onFavorite = remember(listener, config) { { listener.toggleFavorite(config) } }
        showConfigItemSimple(
            config = config,
            isActive = isSelected,
            isSelected = inMultiSelection,
            isPendingFavorite = isPendingFavorite,
            onSelect = onSelect,
            onPing = onPing,
            onFavorite = onFavorite,
            indent = isActive,
        )
    }
}
