/*
 * Renders one server card by deriving its selected, pinging and favourite flags from shared state
 * and passing them, with six click handlers, to ServerListItem. The handlers are small private
 * function classes. Each holds the card's config plus one view model or state reference and
 * forwards one user action: selecting on the VPN view model; pinging, deleting, copying the link
 * or toggling favourite on the servers view model; or setting the info target. Callers build the
 * class with one item's inputs and then call the instance like a composable function.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

/**
 * infoTarget and copiedState are the only inputs the card changes, and it does so only through the
 * info and copy handlers.
 */
internal class ServerCardContent(
    private val config: VLESSConfig,
    private val vpnViewModel: VpnViewModel,
    private val serversViewModel: ServersViewModel,
    private val isLastItem: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val busyIds: State<Set<String>>,
    private val favoriteIds: State<Set<String>>,
    private val infoTarget: MutableState<VLESSConfig?>,
    private val copiedState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // A null selected config yields null through the safe call before the id comparison.
        val isSelected = getConfigValue(selectedConfig)?.id == config.id
        // The card shows as pinging only while its id is in the busy set.
        val isBusy = getStringSetValue(busyIds).contains(config.id)
        // Favourites match on key, while selection and busy ids match on id.
        val isFavorite = getStringSetState(favoriteIds).contains(config.key)
        // Each handler is remembered under the references it captures. Recomposing with the same
        // inputs therefore hands ServerListItem the same instance, and a new config builds a fresh
        // one.
        val onSelectAction = remember(vpnViewModel, config) { SelectServerAction(vpnViewModel, config) }
        val onPing = remember(serversViewModel, config) { PingServerAction(serversViewModel, config) }
        val onDelete = remember(serversViewModel, config) { DeleteServerAction(serversViewModel, config) }
        // Because config is the only key, this handler keeps the infoTarget it was built with
        // until config changes.
        val onShowInfo = remember(config) { ShowServerInfoAction(config, infoTarget) }
        val onCopyLink = remember(serversViewModel, config) { CopyLinkAction(serversViewModel, config, copiedState) }
        val onToggleFavorite = remember(serversViewModel, config) { ToggleFavoriteAction(serversViewModel, config) }

        // onPing pings the config, onDelete deletes it, and onCopyLink copies its link and raises
        // the copied flag.
        ServerListItem(
            config = config,
            isSelected = isSelected,
            isPinging = isBusy,
            isFavorite = isFavorite,
            onClick = onSelectAction,
            onPing = onPing,
            onDelete = onDelete,
            onDetails = onShowInfo,
            onCopyLink = onCopyLink,
            onToggleFavorite = onToggleFavorite,
            isLastItem = isLastItem,
        )
    }

    /**
     * Used as the card's click handler; it selects this card's captured config on the VPN view
     * model.
     */
    private class SelectServerAction(
        private val vpnViewModel: VpnViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            vpnViewModel.selectConfig(config)
        }
    }

    /**
     * Asks the servers view model to ping this card's config.
     */
    private class PingServerAction(
        private val serversViewModel: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            serversViewModel.pingConfig(config)
        }
    }

    /**
     * Asks the servers view model to delete this card's config.
     */
    private class DeleteServerAction(
        private val serversViewModel: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            serversViewModel.deleteConfig(config)
        }
    }

    private class ShowServerInfoAction(
        private val config: VLESSConfig,
        private val infoTarget: MutableState<VLESSConfig?>,
    ) : (VLESSConfig) -> Unit {
        /**
         * Ignores its argument and points infoTarget at the captured config through
         * setConfigState.
         */
        override fun invoke(oldConfig: VLESSConfig) {
            infoTarget.setConfigState(config)
        }
    }

    private class CopyLinkAction(
        private val serversViewModel: ServersViewModel,
        private val config: VLESSConfig,
        private val copiedState: MutableState<Boolean>,
    ) : (VLESSConfig) -> Unit {
        override fun invoke(oldConfig: VLESSConfig) {
            // The link is copied before the copied flag is set to true; the argument is unused.
            serversViewModel.copyConfigLink(config)
            copiedState.setFlagValue(true)
        }
    }

    /**
     * Asks the servers view model to toggle this config's favourite status.
     */
    private class ToggleFavoriteAction(
        private val serversViewModel: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            serversViewModel.toggleFavorite(config)
        }
    }
}
