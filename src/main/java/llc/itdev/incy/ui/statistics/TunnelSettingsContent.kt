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
    private val strings: AppStrings,
    private val appSettings: AppSettings,
    private val onNavigate: (SettingsDestination) -> Unit,
    private val theme: AppColors,
    private val routingEnabled: State<Boolean>,
    private val fragmentationEnabled: State<Boolean>,
    private val muxEnabled: State<Boolean>,
    private val sniffEnabled: State<Boolean>,
    private val mode: State<String>,
    private val modeExpanded: MutableState<Boolean>,
    private val dns: State<String>,
    private val dnsExpanded: MutableState<Boolean>,
) {

    /**
     * Wraps the tunnel body in a titled section with the layers icon. It is emitted as one
     * lazy-list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SettingsSection(
            title = strings.tunnelSettingsTitle(),
            icon = Icons.Default.Layers
        ) {
            // The body gets the same holders, including the two writable flags modeExpanded and
            // dnsExpanded. It is invoked on the section's column scope.
            TunnelSettingsBody(
                strings = strings,
                viewModel = appSettings,
                onNavigate = onNavigate,
                theme = theme,
                routingEnabledState = routingEnabled,
                fragmentationEnabledState = fragmentationEnabled,
                muxEnabledState = muxEnabled,
                sniffEnabledState = sniffEnabled,
                modeState = mode,
                modeExpandedState = modeExpanded,
                dnsState = dns,
                dnsExpandedState = dnsExpanded
            )(this)
        }
    }
}
