package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

internal class ServerCardContent(
    private val config: VLESSConfig,
    private val selector: VpnViewModel,
    private val repository: ServersViewModel,
    private val isActive: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val visibleIds: State<Set<String>>,
    private val selectedIds: State<Set<String>>,
    private val selectedState: MutableState<VLESSConfig?>,
    private val dialogState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // With no selected config the safe call yields null, so isSelected is false.
        val isSelected = getConfigValue(selectedConfig)?.id == config.id
        val isVisible = getStringSetValue(visibleIds).contains(config.id)
        // Secondary selection matches on stableKey, while selection and visibility match on id.
        val isSecondarySelected = getStringSetState(selectedIds).contains(config.stableKey)
        // Each action is remembered against the objects it captures, so a new config or view model
        // gives a new callback instead of one bound to the previous item.
        val onSelectAction = remember(selector, config) { SelectServerAction(selector, config) }
        val onRemoveAction = remember(repository, config) { RemoveServerAction(repository, config) }
        val onEditAction = remember(repository, config) { EditServerAction(repository, config) }
        val onPrimaryAction = remember(config) { ServerSelectionSetter(config, selectedState) }
        val onSecondaryAction = remember(repository, config) { ConfirmDeleteAction(repository, config, dialogState) }
        val onTertiaryAction = remember(repository, config) { ToggleServerAction(repository, config) }

        // onPrimaryAction pings the config, onSecondaryAction deletes it, and onSecondaryClick
        // copies its link and raises the dialog flag.
        ServerListItem(
            config = config,
            isSelected = isSelected,
            isExpanded = isVisible,
            isSelectedSecondary = isSecondarySelected,
            onClick = onSelectAction,
            onPrimaryAction = onRemoveAction,
            onSecondaryAction = onEditAction,
            onPrimaryClick = onPrimaryAction,
            onSecondaryClick = onSecondaryAction,
            onTertiaryClick = onTertiaryAction,
            isLastItem = isActive,
        )
    }

    private class SelectServerAction(
        private val selector: VpnViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            selector.selectConfig(config)
        }
    }

    private class RemoveServerAction(
        private val repository: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            repository.pingConfig(config)
        }
    }

    private class EditServerAction(
        private val repository: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            repository.deleteConfig(config)
        }
    }

    private class ServerSelectionSetter(
        private val config: VLESSConfig,
        private val selectedState: MutableState<VLESSConfig?>,
    ) : (VLESSConfig) -> Unit {
        /**
         * The passed config is ignored; this card's own config is always stored.
         */
        override fun invoke(oldConfig: VLESSConfig) {
            selectedState.setConfigState(config)
            return
        }
    }

    private class ConfirmDeleteAction(
        private val repository: ServersViewModel,
        private val config: VLESSConfig,
        private val confirmState: MutableState<Boolean>,
    ) : (VLESSConfig) -> Unit {
        override fun invoke(oldConfig: VLESSConfig) {
            // The link is copied before the dialog flag is set to true; the argument is unused.
            repository.copyConfigLink(config)
            confirmState.setFlagValue(true)
            return
        }
    }

    private class ToggleServerAction(
        private val repository: ServersViewModel,
        private val config: VLESSConfig,
    ) : () -> Unit {
        override fun invoke() {
            repository.toggleFavorite(config)
        }
    }
}
