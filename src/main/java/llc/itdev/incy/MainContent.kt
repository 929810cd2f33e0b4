/*
 * Root content of the main window, which wraps the main screen body in a string provider and a
 * color provider. Strings follow the current language, and colors follow the theme view model
 * together with the connection flag. The window scope, view models, actions, coroutine scope,
 * preferences and expanded state pass on to MainScreenBody unchanged.
 */
package llc.itdev.incy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel

@Composable
fun MainContent(
    language: State<String>,
    themeViewModel: ThemeViewModel,
    isConnected: State<Boolean>,
    windowScope: FrameWindowScope,
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    appSettings: AppSettings,
    submitAction: SubmitAction,
    statisticsActions: StatisticsActions,
    routingViewModel: RoutingViewModel,
    scope: CoroutineScope,
    preferences: PreferencesManager,
    expandedState: MutableState<Boolean>
) {
    // Reading language.value here recomposes the whole tree when the language changes.
    LocalAppStrings.ProvideStrings(language.value) {
        // Reading isConnected.value here means a connect or disconnect recomposes this provider
        // and everything below it, so the palette gets the new connection state.
        LocalAppColors.ProvideColors(themeViewModel, isConnected.value) {
            MainScreenBody(
                windowScope, vpnViewModel, serversViewModel, appSettings,
                themeViewModel, submitAction, statisticsActions,
                routingViewModel, scope, preferences, expandedState
            )
        }
    }
}
