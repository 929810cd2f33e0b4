/*
 * Renders one server config row as a composable function object. Each invoke reads the selected
 * config, the busy ids and the favourite ids from the shared State holders, and turns them into
 * three flags for this config. It hands those flags, the indent setting and three callbacks to
 * showConfigItemSimple. Selecting a config goes to VpnViewModel, while pinging and favouriting go
 * to ServersViewModel.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

internal class ConfigItemContent(
    private val config: VLESSConfig,
    private val vpnViewModel: VpnViewModel,
    private val serversViewModel: ServersViewModel,
    private val indent: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val busyIds: State<Set<String>>,
    private val favoriteIds: State<Set<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The highlight comes from the single selected config, matched by id. The constructor's
        // indent only sets indentation.
        val isSelected = getConfigValue(selectedConfig)?.id == config.id
        val isPinging = getStringSetValue(busyIds).contains(config.id)
        // Favourites are matched by config.key, while the ids being pinged use config.id.
        val isFavorite = getStringSetState(favoriteIds).contains(config.key)
        // remember keeps each lambda across recompositions and rebuilds it only when its view
        // model or config changes, because each lambda captures both.
        val onSelect = remember(vpnViewModel, config) { { vpnViewModel.selectConfig(config) } }
        val onPing = remember(serversViewModel, config) { { serversViewModel.pingConfig(config) } }
        val onFavorite = remember(serversViewModel, config) { { serversViewModel.toggleFavorite(config) } }
        showConfigItemSimple(
            config = config,
            isActive = isSelected,
            isPinging = isPinging,
            isFavorite = isFavorite,
            onSelect = onSelect,
            onPing = onPing,
            onFavorite = onFavorite,
            indent = indent,
        )
    }
}
