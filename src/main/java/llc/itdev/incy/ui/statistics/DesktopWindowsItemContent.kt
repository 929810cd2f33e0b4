package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.AppSettings

/**
 * Renders the desktop section with three switches. Each switch shows its State value and sends
 * changes to AppSettings, never to the State.
 */
class DesktopWindowsItemContent(
    private val strings: AppStrings,
    private val preferences: AppSettings,
    private val autostart: State<Boolean>,
    private val trayEnabled: State<Boolean>,
    private val closeToTray: State<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsSection(strings.desktopSectionTitle(), Icons.Default.DesktopWindows) {
            // Reading value here subscribes this section to the state, so it recomposes when the
            // option changes.
            // The switch shows the State value, so a flip appears only if setAutostart
            // leads to an updated autostart. The other two switches follow the same rule.
            SettingsSwitchItem(
                title = strings.autostartTitle(),
                subtitle = strings.autostartSubtitle(),
                value = autostart.value,
                onCheckedChange = { preferences.setAutostart(it) }
            )

            SettingsSwitchItem(
                title = strings.trayIconTitle(),
                subtitle = strings.trayIconSubtitle(),
                value = trayEnabled.value,
                onCheckedChange = {
                    preferences.setTrayEnabled(it)
                }
            )

            SettingsSwitchItem(
                title = strings.closeToTrayTitle(),
                subtitle = strings.closeToTraySubtitle(),
                value = closeToTray.value,
                onCheckedChange = { preferences.setCloseToTray(it) }
            )
        }
    }
}
