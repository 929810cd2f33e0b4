package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.AppSettings

@Composable
internal fun LazyItemScope.ProxySwitchItem(
    strings: AppStrings,
    settings: AppSettings,
    routingEnabled: State<Boolean>
) {
    SettingsCard(
        title = strings.proxyLabel(),
        icon = Icons.Default.Tune
    ) {
        // checked comes only from routingEnabled, so the switch changes state when that State
        // changes, not on the tap alone.
        SettingsSwitchItem(
            title = strings.ruleRoutingTitle,
            subtitle = strings.ruleRoutingSubtitle,
            checked = routingEnabled.value,
            onCheckedChange = { settings.setRoutingEnabled(it) }
        )
    }
}
