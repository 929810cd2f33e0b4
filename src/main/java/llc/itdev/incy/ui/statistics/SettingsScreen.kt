/*
 * Builds the main settings list and picks the page for each settings destination. SettingsScreen
 * collects the observed settings and theme state, then fills a SettingsPage with a header row, the
 * groups and the spacer items. Row taps pass a SettingsDestination to onNavigate, and
 * SettingsDestinationScreen maps that destination to its page, which returns through onBack.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * The main settings list: tunnel, connection, appearance, sync, speed, desktop, logs, links and
 * reset. Rows open their pages through [onNavigate]; the back arrow returns to Home.
 */
@Composable
fun SettingsScreen(
    appSettings: AppSettings,
    themeViewModel: ThemeViewModel,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    // collectAsState turns each flow into a State that recomposes this screen when it emits. The
    // State objects are passed down rather than their values, so each item reads the current value
    // itself.
    val theme = themeViewModel.theme.collectAsState()
    // The menu-open flags live in remember, so they survive recomposition but reset to closed once
    // the screen leaves composition. The MutableState is handed over whole, which lets the
    // receiving item write it.
    val themeExpanded = remember { mutableStateOf(false) }
    val language = appSettings.language().collectAsState()
    val languageMenuExpanded = remember { mutableStateOf(false) }
    val pingOnLaunch = appSettings.pingOnLaunch.collectAsState()
    val pingOnConnect = appSettings.pingOnConnect.collectAsState()
    val autoRefresh = appSettings.autoRefresh.collectAsState()
    val autostart = appSettings.autostart.collectAsState()
    val trayEnabled = appSettings.trayEnabled.collectAsState()
    val closeToTray = appSettings.closeToTray.collectAsState()

    // Items appear in the order they are called below. Each group is a single lazy item, so it is
    // composed or dropped as a whole when it scrolls in or out of view.
    SettingsPage {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) { BackIcon(colors).Content() }
                SettingsScreenHeader(strings, colors)
            }
        }
        // A spacer item sits between two 12dp list gaps, so neighbouring groups end up 12 + 20 +
        // 12 = 44dp apart. Rows such as tunnel and connection are only 12dp apart.
        item(content = SettingsScreenSpacers.spacerBelowHeader)
        item { SettingsTunnelItem(strings, onNavigate, colors) }
        item { SettingsConnectionItem(strings, onNavigate, colors) }
        item(content = SettingsScreenSpacers.spacerAboveAppearance)
        item { SettingsPaletteItem(strings, colors, onNavigate, appSettings, theme, themeExpanded, themeViewModel, language)(this) }
        item(content = SettingsScreenSpacers.spacerAboveSync)
        item { with(SettingsMainItems(appSettings, strings, colors, onNavigate, languageMenuExpanded)) { invoke() } }
        item(content = SettingsScreenSpacers.spacerAboveSpeed)
        item { SpeedItemContent(strings, onNavigate, colors, appSettings, pingOnLaunch, pingOnConnect, autoRefresh)(this) }
        item { DesktopWindowsItemContent(strings, appSettings, autostart, trayEnabled, closeToTray)(this) }
        item(content = SettingsScreenSpacers.spacerAboveLogs)
        item { TerminalItemContent(strings, onNavigate, colors)(this) }
        item { SettingsInfoSection(strings, onNavigate, colors) }
        item(content = SettingsScreenSpacers.spacerAboveReset)
        item { ResetSettingsItem(colors, strings, appSettings)(this) }
        item(content = SettingsScreenSpacers.bottomSpacer)
    }
}

/** One settings page opened from the settings list (or from another page). */
@Composable
fun SettingsDestinationScreen(
    destination: SettingsDestination,
    appSettings: AppSettings,
    statisticsActions: StatisticsActions,
    routingViewModel: RoutingViewModel,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    // Only TUNNEL receives onNavigate, so it is the only page here that can open further pages.
    // Every page returns through onBack.
    when (destination) {
        SettingsDestination.TUNNEL_LOGS -> TunnelLogsScreen(onBack)
        SettingsDestination.ROUTING -> RoutingScreen(routingViewModel, onBack)
        SettingsDestination.TUNNEL -> TunnelSettingsScreen(appSettings, onNavigate, onBack)
        SettingsDestination.CONNECTION -> ConnectionSettingsScreen(appSettings, onBack)
        SettingsDestination.ADVANCED -> AdvancedSettingsScreen(appSettings, onBack)
        SettingsDestination.PER_APP_PROXY -> PerAppProxyScreen(appSettings, onBack)
        SettingsDestination.PING -> PingSettingsScreen(appSettings, onBack)
        // STATISTICS is the only page given statisticsActions, and ROUTING the only one given
        // routingViewModel.
        SettingsDestination.STATISTICS -> StatisticsScreen(statisticsActions, onBack)
        SettingsDestination.ABOUT -> AboutScreen(onBack)
        SettingsDestination.LANGUAGE -> LanguageScreen(appSettings, onBack)
        SettingsDestination.APP_ICON -> AppIconScreen(appSettings, onBack)
        SettingsDestination.URL_SCHEMES -> UrlSchemesScreen(onBack)
    }
}

/** The list every settings page is drawn in: centred, at most 720 dp wide. */
@Composable
internal fun SettingsPage(content: LazyListScope.() -> Unit) {
    // The Box centres the list at the top. widthIn caps the list at 720dp, so a 1000dp window
    // leaves 140dp empty on each side, while a narrower window gives the list its full width.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // contentPadding lies inside the scrolling area, so it scrolls with the items. spacedBy
        // puts 12dp between every pair of items, spacer items included.
        LazyColumn(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/** Back arrow and title, for the pages whose pieces bring no header of their own. */
@Composable
internal fun PageHeader(title: String, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    // This matches the main list's header row, with the same 32dp button and 12dp gap, but shows a
    // plain 22sp title instead of SettingsScreenHeader's title and brand line.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) { BackIcon(colors).Content() }
        Text(title, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
