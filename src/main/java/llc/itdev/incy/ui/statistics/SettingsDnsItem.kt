/*
 * Renders the DNS section of a lazy settings list with two text fields and a switch. Each control
 * shows the current value of the State it was given and sends edits to AppSettings, so the screen
 * changes only once that state changes.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.AppSettings

@Composable
fun LazyItemScope.SettingsDnsItem(
    strings: AppStrings,
    viewModel: AppSettings,
    primaryServer: State<String>,
    secondaryServer: State<String>,
    fakeDnsEnabled: State<Boolean>
) {
    SettingsSection(
        title = strings.dnsTitle(),
        icon = Icons.Default.Dns
    ) {
        // Each edit passes the field's whole current text, not just the change, to
        // savePrimaryServer; the secondary field below does the same with saveSecondaryServer.
        SettingsTextField(
            label = strings.primaryDnsLabel(),
            value = primaryServer.value,
            onValueChange = { viewModel.savePrimaryServer(it) }
        )

        SettingsTextField(
            label = strings.secondaryDnsLabel(),
            value = secondaryServer.value,
            onValueChange = { viewModel.saveSecondaryServer(it) }
        )

        // The switch follows fakeDnsEnabled, so a tap alone does not flip it.
        SettingsSwitch(
            label = strings.dnsEnabledTitle(),
            subtitle = strings.dnsEnabledSubtitle(),
            checked = fakeDnsEnabled.value,
            onCheckedChange = { viewModel.setFakeDnsEnabled(it) }
        )
    }
}
