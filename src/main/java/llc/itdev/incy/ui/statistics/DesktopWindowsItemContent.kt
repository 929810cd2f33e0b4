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
    private val viewModel: AppStrings,
    private val preferences: AppSettings,
    private val firstToggleState: State<Boolean>,
    private val secondToggleState: State<Boolean>,
    private val thirdToggleState: State<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        SettingsSection(viewModel.desktopSectionTitle(), Icons.Default.DesktopWindows) {
            val firstItemTitle = viewModel.autostartTitle()
            val firstItemSubtitle = viewModel.autostartSubtitle()
            // Reading value here subscribes this section to the state, so it recomposes when the
            // option changes. The local name shadows the constructor property.
            val firstToggleState = firstToggleState.value
            // The switch shows the State value, so a flip appears only if setFirstDesktopOption
            // leads to an updated firstToggleState. The other two switches follow the same rule.
            SettingsSwitchItem(
                title = firstItemTitle,
                subtitle = firstItemSubtitle,
                value = firstToggleState,
                onCheckedChange = { preferences.setFirstDesktopOption(it) }
            )

            val secondItemTitle = viewModel.trayIconTitle()
            val secondItemSubtitle = viewModel.trayIconSubtitle()
            val secondToggleState = secondToggleState.value
            SettingsSwitchItem(
                title = secondItemTitle,
                subtitle = secondItemSubtitle,
                value = secondToggleState,
                onCheckedChange = {
                    preferences.setSecondDesktopOption(it)
                }
            )

            val thirdItemTitle = viewModel.closeToTrayTitle()
            val thirdItemSubtitle = viewModel.closeToTraySubtitle()
            val thirdToggleState = thirdToggleState.value
            SettingsSwitchItem(
                title = thirdItemTitle,
                subtitle = thirdItemSubtitle,
                value = thirdToggleState,
                onCheckedChange = { preferences.setThirdDesktopOption(it) }
            )
        }
    }
}
