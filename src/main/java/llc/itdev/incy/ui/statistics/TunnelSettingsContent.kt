package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * State and MutableState holders are passed through unread. This item reads none of them itself,
 * so a change in them does not touch this class's own code.
 */
internal class TunnelSettingsContent(
    private val viewModel: AppStrings,
    private val settings: AppSettings,
    private val onNavigate: (SettingsDestination) -> Unit,
    private val theme: AppColors,
    private val isEnabled: State<Boolean>,
    private val isChecked: State<Boolean>,
    private val isExpanded: State<Boolean>,
    private val isVisible: State<Boolean>,
    private val title: State<String>,
    private val showDialog: MutableState<Boolean>,
    private val subtitle: State<String>,
    private val showMenu: MutableState<Boolean>,
) {

    /**
     * Wraps the tunnel body in a titled section with the layers icon. It is emitted as one
     * lazy-list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SettingsSection(
            title = viewModel.tunnelSettingsTitle(),
            icon = Icons.Default.Layers
        ) {
            // The body gets the same holders, including the two writable flags showDialog and
            // showMenu. It is invoked on the section's column scope.
            TunnelSettingsBody(
                settings = viewModel,
                viewModel = settings,
                onNavigate = onNavigate,
                theme = theme,
                tunnelEnabledState = isEnabled,
                perAppEnabledState = isChecked,
                udpEnabledState = isExpanded,
                sniffEnabledState = isVisible,
                modeState = title,
                expandedState = showDialog,
                dnsState = subtitle,
                dnsExpandedState = showMenu
            )(this)
        }
    }
}
