/*
 * Picks one screen per composition by priority: a routing profile offered through DeepLinkHandler
 * comes first, then the top page of the settings stack, then the current tab. Navigation state
 * lives only here, as the tab and a list of settings pages used as a stack that onNavigate pushes
 * and onBack pops. The offered profile comes from the handler's pendingProfile flow and stays on
 * screen until onDone clears it. Everything is wrapped in ProvideLayout, so the scale and the
 * compact style reach every screen, and the notices are drawn over whichever screen is shown.
 */
package llc.itdev.incy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.ui.notice.NoticeHost
import llc.itdev.incy.ui.notice.ProviderMessageDialog
import llc.itdev.incy.ui.statistics.HomeScreen
import llc.itdev.incy.ui.statistics.LocalCompactLayout
import llc.itdev.incy.ui.statistics.RoutingImportScreen
import llc.itdev.incy.ui.statistics.ScreenTheme
import llc.itdev.incy.ui.statistics.ServersScreen
import llc.itdev.incy.ui.statistics.SettingsDestination
import llc.itdev.incy.ui.statistics.SettingsDestinationScreen
import llc.itdev.incy.ui.statistics.SettingsScreen
import org.koin.java.KoinJavaComponent

/** The three top-level screens. */
enum class MainTab { HOME, SERVERS, SETTINGS }

/**
 * Hosts the screens: Home, Servers and Settings, the settings pages opened from Settings (a back
 * stack), a routing profile offered by a link, the notices and the provider's message.
 */
@Composable
fun MainScreenBody(
    windowScope: FrameWindowScope,
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    appSettings: AppSettings,
    themeViewModel: ThemeViewModel,
    submitAction: SubmitAction,
    statisticsActions: StatisticsActions,
    routingViewModel: RoutingViewModel,
    scope: CoroutineScope,
    preferences: PreferencesManager,
    expandedState: MutableState<Boolean>,
) {
    val colors = LocalAppColors.current
    // SideEffect runs after every successful composition, so the window color follows each change
    // of the theme colors.
    SideEffect { applyWindowColor(colors, windowScope) }

    // With plain remember, the tab starts at HOME each time this composable enters the
    // composition.
    var tab by remember { mutableStateOf(MainTab.HOME) }
    // The last element is the page on top. For example, Settings, then page A, then page B gives
    // [A, B] and shows B. Back leaves [A] and shows A, and Back again empties the list, so the
    // tab, still SETTINGS, shows SettingsScreen.
    val pages = remember { mutableStateListOf<SettingsDestination>() }
    // Remembered so the Koin lookup happens once rather than on every recomposition.
    val deepLinks = remember { KoinJavaComponent.get<DeepLinkHandler>(DeepLinkHandler::class.java) }
    val offeredProfile by deepLinks.pendingProfile.collectAsState()

    ProvideLayout(appSettings) {
        ScreenTheme {
        Box(Modifier.fillMaxSize().background(colors.background)) {
            // A local copy lets the null check smart-cast, which a delegated property does not
            // allow.
            val profile = offeredProfile
            when {
                // This screen is left only when pendingProfile becomes null. Until then the pages
                // and the tab are kept but hidden.
                profile != null -> RoutingImportScreen(profile, routingViewModel, onDone = { deepLinks.clearPendingProfile() })
                pages.isNotEmpty() -> SettingsDestinationScreen(
                    pages.last(), appSettings, statisticsActions, routingViewModel,
                    onNavigate = { pages.add(it) },
                    onBack = { pages.removeAt(pages.lastIndex) },
                )
                tab == MainTab.HOME -> HomeScreen(
                    vpnViewModel, serversViewModel, appSettings, expandedState,
                    onOpenServers = { tab = MainTab.SERVERS },
                    onOpenSettings = { tab = MainTab.SETTINGS },
                )
                tab == MainTab.SERVERS -> ServersScreen(vpnViewModel, serversViewModel, submitAction, onBack = { tab = MainTab.HOME })
                else -> SettingsScreen(
                    appSettings, themeViewModel,
                    onNavigate = { pages.add(it) },
                    onBack = { tab = MainTab.HOME },
                )
            }
            // Placed after the screen in the same Box, so they draw above it.
            NoticeHost()
            ProviderMessageDialog()
        }
        }
    }
}

/**
 * The stored layout settings for [content]: the Scale slider's density, or with Auto scale on the
 * system density alone, and the Compact layout style for the server lists.
 */
@Composable
internal fun ProvideLayout(appSettings: AppSettings, content: @Composable () -> Unit) {
    val scale by appSettings.scale().collectAsState()
    val autoScale by appSettings.autoCalcEnabled().collectAsState()
    val layoutStyle by appSettings.layoutStyle().collectAsState()
    val density = LocalDensity.current
    // For example, scale 125 on a system density of 2.0 gives a factor of 1.25 and a density of
    // 2.5. With Auto scale on, the factor is 1 and the slider is ignored. fontScale passes through
    // unchanged, and because sp sizes also go through the density, text grows by the same factor.
    val factor = if (autoScale) 1f else scale / 100f
    // Any layoutStyle other than exactly "compact" means the normal layout.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * factor, density.fontScale),
        LocalCompactLayout provides (layoutStyle == "compact"),
        content = content,
    )
}
