/*
 * Renders the advanced settings group. It starts with a link that sends SettingsLink.ADVANCED
 * through onAdvancedClick. Three switches follow, bound to the pingOnLaunch, pingOnConnect and
 * autoRefresh states and split by faint dividers. Each switch shows its state's value and writes
 * changes through the matching AppSettings update method. Because of that, a switch only moves
 * once the state behind it has been updated.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

internal class AdvancedSettingsColumn(
    private val strings: AppStrings,
    private val onAdvancedClick: (SettingsLink) -> Unit,
    private val colors: AppColors,
    private val viewModel: AppSettings,
    private val pingOnLaunch: State<Boolean>,
    private val pingOnConnect: State<Boolean>,
    private val autoRefresh: State<Boolean>
) : @Composable (ColumnScope) -> Unit {
    companion object {
        /**
         * Each helper forwards to a single callback or AppSettings method, and a switch's new
         * value is passed straight through unchanged.
         */
        private fun navigateToAdvanced(onAdvancedClick: (SettingsLink) -> Unit) = onAdvancedClick(SettingsLink.ADVANCED)
        private fun setFirstOption(viewModel: AppSettings, value: Boolean) = viewModel.setPingOnLaunch(value)
        private fun setSecondOption(viewModel: AppSettings, value: Boolean) = viewModel.setPingOnConnect(value)
        private fun setThirdOption(viewModel: AppSettings, value: Boolean) = viewModel.setAutoRefresh(value)
    }

    @Composable
    override fun invoke(scope: ColumnScope) {
        SettingsNavigationItem(
            title = strings.advancedTitle(),
            subtitle = strings.advancedSubtitle(),
            onClick = { navigateToAdvanced(onAdvancedClick) },
            icon = Icons.Default.Layers,
            iconTint = colors.primary()
        )

        // Both dividers share this style: the outline colour at 0.5 alpha with 4dp above and
        // below. This keeps the groups apart without a full-contrast line.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )

        // checked comes from pingOnLaunch, not from local state. Toggling only calls
        // setPingOnLaunch, and the switch flips once that state changes; the other two switches
        // work the same way.
        SettingsSwitchItem(
            title = strings.pingOnLaunchTitle(),
            subtitle = strings.pingOnLaunchSubtitle(),
            checked = pingOnLaunch.value,
            onCheckedChange = { setFirstOption(viewModel, it) }
        )

        // The second option is only offered while the first one is on
        if (pingOnLaunch.value) {
            // Hiding this switch writes nothing, so pingOnConnect keeps its value and the switch
            // shows it again when the first option is turned back on.
            SettingsSwitchItem(
                title = strings.pingAfterRefreshTitle(),
                subtitle = strings.pingAfterRefreshSubtitle(),
                checked = pingOnConnect.value,
                onCheckedChange = { setSecondOption(viewModel, it) }
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )

        SettingsSwitchItem(
            title = strings.pingSubscriptionAfterRefreshTitle(),
            subtitle = strings.pingSubscriptionAfterRefreshSubtitle(),
            checked = autoRefresh.value,
            onCheckedChange = { setThirdOption(viewModel, it) }
        )
    }
}
