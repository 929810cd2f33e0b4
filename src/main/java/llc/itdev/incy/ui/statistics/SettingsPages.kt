/*
 * The pages opened from the settings list, each a list of the existing pieces: tunnel, connection
 * (with the excluded routes dialog), advanced, per-app proxy, ping, statistics, about, language,
 * app icon and URL schemes.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.platform.RunningProcess
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.service.Socks5CredentialsProvider
import org.jetbrains.skia.Image as SkiaImage
import org.koin.java.KoinJavaComponent

/** Routing on/off, fragmentation and noises, mux, sniffing, mode, VPN DNS; links to Routing and Per-app. */
@Composable
internal fun TunnelSettingsScreen(appSettings: AppSettings, onNavigate: (SettingsDestination) -> Unit, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val routingEnabled = appSettings.routingEnabled.collectAsState()
    val fragmentation = appSettings.fragmentationEnabled.collectAsState()
    val mux = appSettings.muxEnabled.collectAsState()
    val sniffing = appSettings.sniffEnabled.collectAsState()
    val mode = appSettings.connectMode.collectAsState()
    val dns = appSettings.dnsServers.collectAsState()
    // Open flags of the mode and DNS pickers, held here so they survive recomposition of the
    // content below.
    val modeExpanded = remember { mutableStateOf(false) }
    val dnsExpanded = remember { mutableStateOf(false) }
    // SettingsPage supplies the list scope; each item invokes a content builder with that item's
    // scope.
    SettingsPage {
        item { with(TunnelHeaderRow(onBack, strings, colors)) { Content() } }
        item {
            TunnelSettingsContent(
                strings, appSettings, onNavigate, colors, routingEnabled, fragmentation, mux, sniffing,
                mode, modeExpanded, dns, dnsExpanded
            )(this)
        }
    }
}

/** Network switches, SOCKS5 authentication, DNS servers, IP version and excluded routes. */
@Composable
internal fun ConnectionSettingsScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val killSwitch = appSettings.killSwitch.collectAsState()
    val disconnectOnSleep = appSettings.disconnectOnSleep.collectAsState()
    val allowLan = appSettings.allowLanConnections.collectAsState()
    val lanHotspot = appSettings.allowLanHotspot.collectAsState()
    val lanViaProxy = appSettings.allowLanViaProxy.collectAsState()
    val blockUdp = appSettings.socks5BlockUdp.collectAsState()
    val socks5Auth = appSettings.socks5AuthEnabled.collectAsState()
    val mode = appSettings.connectMode.collectAsState()
    // Remembered once and recomputed only when connectMode changes; it is true only for the exact
    // value "system_proxy".
    val systemProxy = remember { derivedStateOf { mode.value == "system_proxy" } }
    // Looked up from Koin once, when the screen enters composition, rather than on every
    // recomposition.
    val provider = remember { KoinJavaComponent.get<Socks5CredentialsProvider>(Socks5CredentialsProvider::class.java) }
    // Starts as an empty pair and reruns whenever socks5Auth changes. While it is on, the
    // credentials are read or created on Dispatchers.IO. While it is off, nothing is assigned and
    // the pair keeps its earlier value.
    val credentials = produceState("" to "", socks5Auth.value) {
        if (socks5Auth.value) value = withContext(Dispatchers.IO) { provider.getOrCreateCredentials() }
    }
    val primaryDns = appSettings.primaryDns.collectAsState()
    val secondaryDns = appSettings.secondaryDns.collectAsState()
    val fakeDns = appSettings.fakeDnsEnabled.collectAsState()
    val ipVersion = appSettings.ipVersion.collectAsState()
    val clipboard = LocalClipboardManager.current
    // The routes dialog is composed after the page, outside the list, while this flag is set.
    val excludedRoutesOpen = remember { mutableStateOf(false) }
    SettingsPage {
        item { PageHeader(strings.connectionTitle(), onBack) }
        item { NetworkSettingsItem(strings, appSettings, colors, killSwitch, disconnectOnSleep, allowLan, lanHotspot, lanViaProxy, blockUdp)(this) }
        item { Socks5ItemContent(appSettings, colors, socks5Auth, credentials, clipboard, systemProxy)(this) }
        item { SettingsDnsItem(strings, appSettings, primaryDns, secondaryDns, fakeDns) }
        item {
            SettingsSection(strings.ipVersionTitle(), Icons.Default.Public) {
                with(IpVersionSelectorRow(colors, appSettings, ipVersion)) { Content() }
            }
        }
        item { ExcludedRoutesItemContent(strings, excludedRoutesOpen, colors)(this) }
    }
    if (excludedRoutesOpen.value) ExcludedRoutesDialog(appSettings, excludedRoutesOpen)
}

/** The excluded routes, one address or subnet a line; Add saves them, Cancel leaves them as they were. */
@Composable
private fun ExcludedRoutesDialog(appSettings: AppSettings, open: MutableState<Boolean>) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    // A local copy of the stored routes, taken when the dialog opens. Add stores the text it is
    // given, trimmed, through setExcludedRoutes, while Cancel or a dismiss only closes the dialog.
    val routes = remember { mutableStateOf(appSettings.excludedRoutes.value) }
    AlertDialog(
        onDismissRequest = { open.value = false },
        confirmButton = {
            ExcludedRoutesAddButton(onSubmit = { appSettings.setExcludedRoutes(it.trim()); open.value = false }, routes, strings, colors)()
        },
        dismissButton = { ExcludedRoutesCancelButton({ open.value = false }, strings, colors)() },
        title = { ExcludedRoutesTitle(strings, colors)() },
        text = { ExcludedRoutesContent(strings, colors, routes)() },
        containerColor = colors.surface,
    )
}

/** Connection timeout and the TCP and UDP connection limits. */
@Composable
internal fun AdvancedSettingsScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val timeout = appSettings.idleTimeout.collectAsState()
    val tcp = appSettings.tcpMaxConnections.collectAsState()
    val udp = appSettings.udpMaxConnections.collectAsState()
    SettingsPage {
        item { AdvancedSettingsTitleItem(onBack, strings, colors)(this) }
        item { HubItemContent(strings, appSettings, colors, timeout, tcp, udp)(this) }
    }
}

/** Routing switch, bypass or proxy mode, and the running processes to tick, with search and refresh. */
@Composable
internal fun PerAppProxyScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val routingEnabled = appSettings.routingEnabled.collectAsState()
    val proxyMode = appSettings.proxyMode.collectAsState()
    val selected = appSettings.selectedPackages.collectAsState()
    val query = remember { mutableStateOf("") }
    // Reload trigger: the effect below is keyed on this value, so any change reruns it, and the
    // list header row receives it.
    val refreshCount = remember { mutableStateOf(0) }
    val processes = remember { mutableStateOf<List<RunningProcess>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Runs at first composition and after each change of the counter. The spinner shows while
    // loadProcesses fills processes on the IO dispatcher. A change during a load cancels that run
    // and starts a new one.
    LaunchedEffect(refreshCount.value) {
        loading = true
        withContext(Dispatchers.IO) { loadProcesses(processes) }
        loading = false
    }
    // A query that is blank after trimming shows every process. Otherwise the name or executable
    // path must contain it, ignoring case: " ab " matches a process named "xAbc".
    val text = query.value.trim()
    val shown = processes.value.filter {
        text.isEmpty() || it.name.contains(text, ignoreCase = true) || it.executablePath.contains(text, ignoreCase = true)
    }
    SettingsPage {
        item { PerAppProxyTitleRow(onBack, strings, colors) }
        item { ProxySwitchItem(strings, appSettings, routingEnabled) }
        item { with(PerAppItem(strings, colors, appSettings, proxyMode)) { invoke() } }
        item { SearchFieldContent(colors, query, strings) }
        item { AppListHeaderRow(strings, colors, selected, appSettings, refreshCount) }
        item { with(PerAppLabelItem(strings, colors)) { invoke() } }
        when {
            loading -> item { with(LoadingSpinnerItem(colors)) { invoke() } }
            shown.isEmpty() -> item { EmptyMessageItem(strings, colors, query) }
            else -> {
                val rows = AppListItemContent(shown, colors, selected, appSettings)
                // Keys are executable paths, which must be unique within shown because LazyColumn
                // rejects duplicate keys.
                items(shown.size, key = { shown[it].executablePath }) { with(rows) { invoke(it) } }
            }
        }
        item(content = PerAppProxyScreenLambdas.spacerLambda)
    }
}

/** The URL and the timeout ping uses. */
@Composable
internal fun PingSettingsScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val timeout = appSettings.pingTimeout.collectAsState()
    SettingsPage {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) { PingBackIcon(colors)() }
                Text(strings.pingTitle(), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        item { PingUrlLinkRow(strings, colors, appSettings) }
        item { TimeoutRow(strings, appSettings, timeout) }
    }
}

/** The current session, the last connection, totals, and Refresh and Reset. */
@Composable
internal fun StatisticsScreen(statisticsActions: StatisticsActions, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val stats = statisticsActions.state.collectAsState()
    // The last-connection card reads the name itself; while the list drops the card it sees "" instead of null.
    val last = remember { derivedStateOf { stats.value.let { if (it.lastConnectionName == null) it.copy(lastConnectionName = "") else it } } }
    // Recomputed every second, so the running session's time moves on.
    LaunchedEffect(Unit) {
        // The loop lasts while this screen is composed; leaving it cancels the effect, and the
        // refreshing stops.
        while (true) {
            statisticsActions.refresh()
            delay(1000)
        }
    }
    SettingsPage {
        item { PageHeader(strings.statisticsTitle(), onBack) }
        item { StatisticsCurrentSessionItem(stats)(this) }
        // The decision reads the live stats, so the item appears or disappears as the name becomes
        // set or null.
        if (stats.value.lastConnectionName != null) item { StatisticsLastConnectionItem(last)(this) }
        item(content = StatisticsItems.spacerAboveTotals)
        item { with(StatLabelItem(strings, colors)) { invoke() } }
        item { StatisticsStatsRow(strings, colors, stats)(this) }
        item { StatisticsActionRow(colors, statisticsActions, strings)(this) }
    }
}

/** Description, links, system information, versions from the core and the recommended VPN. */
@Composable
internal fun AboutScreen(onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    SettingsPage {
        item { AboutTitleRow(onBack, strings, colors)(this) }
        item { AboutScreenSubtitleItem(strings, colors)(this) }
        item { AboutScreenHeaderItem(strings)(this) }
        item { AboutScreenSystemInfoItem(strings, "https://vendor.example")(this) }
        item { VersionInfoSection(strings)(this) }
        item { RecommendedVpnSection(strings)(this) }
    }
}

/** The languages to pick from; the choice is stored and the whole window follows it. */
@Composable
internal fun LanguageScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val language = appSettings.language().collectAsState()
    SettingsPage {
        item { LanguageHeaderRow(onBack, strings, colors)(this) }
        item { LanguageDescriptionText(strings, colors)(this) }
        item { LanguageListItem(colors, appSettings, language)(this) }
    }
}

/**
 * Options in display order; the code reads each option's key, resourcePath and label.
 */
private val iconOptions = listOf(
    DesktopIconOption("default", "icons/icon_1.png", "1"),
    DesktopIconOption("icon_2", "icons/icon_2.png", "2"),
    DesktopIconOption("icon_3", "icons/icon_3.png", "3"),
)

/** The icons of the window and the tray; a tap stores the chosen set. */
@Composable
internal fun AppIconScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    val iconSet = appSettings.iconSet.collectAsState()
    SettingsPage {
        item { PageHeader(strings.appIcon(), onBack) }
        item { TextItem(strings.appIconDescription()) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // An option is selected when its key equals the stored iconSet, so a stored value
                // that matches no key highlights none.
                iconOptions.forEach { option ->
                    val selected = iconSet.value == option.key
                    // Decoded once per resource path and remembered, and the stream is closed by
                    // use. A missing resource gives null, and that card then shows only its label.
                    val bitmap = remember(option.resourcePath) {
                        Thread.currentThread().contextClassLoader.getResourceAsStream(option.resourcePath)?.use {
                            SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
                        }
                    }
                    // The selected card gets a tinted background, a 2.dp accent border and an
                    // accent label, and the others a 1.dp border. A click runs
                    // PreferenceClickAction for that option.
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) colors.accent.copy(alpha = 0.12f) else colors.surface)
                            .border(if (selected) 2.dp else 1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(16.dp))
                            .clickable(onClick = PreferenceClickAction(appSettings, option))
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (bitmap != null) Image(bitmap, contentDescription = option.label, modifier = Modifier.size(64.dp))
                        Text(option.label, color = if (selected) colors.accent else colors.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** The incy:// links with a copy button each; a copy shows a notice for three seconds. */
@Composable
internal fun UrlSchemesScreen(onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    val colors = LocalAppColors.current
    // Holds the text of the last copy, with empty meaning no notice; it is handed to each link
    // item.
    val copied = remember { mutableStateOf("") }
    // Keyed on the value, so each new copied text restarts the timer. Copying the same text twice
    // in a row leaves the key unchanged and does not restart it.
    LaunchedEffect(copied.value) { if (copied.value.isNotEmpty()) ClearAfterDelay(copied) }
    SettingsPage {
        item { with(HeaderRowItem(onBack, strings, colors)) { invoke() } }
        item { InfoRowContent(colors, strings) }
        // The notice row sits above the links only while copied holds text.
        if (copied.value.isNotEmpty()) item { with(CopyRowItem(colors, strings, copied)) { invoke() } }
        item { with(ConnectItem(strings, copied)) { invoke() } }
        item { with(DisconnectItem(strings, copied)) { invoke() } }
        item { ToggleItemContent(strings, copied) }
        item { AddItemContent(strings, copied) }
        item { RoutingItemContent(strings, copied) }
        item(content = UrlSchemesSpacers.bottomSpacer)
    }
}
