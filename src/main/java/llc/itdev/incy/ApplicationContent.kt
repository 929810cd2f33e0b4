/*
 * Builds the desktop window and, when it is turned on, the tray for the app, passing stored
 * preferences and view models taken from Koin into the App composable. Preference flows are
 * collected as Compose state, and each uses a default until its first value arrives. showWindow
 * decides whether the window exists at all; tray actions, single-instance events and deep links
 * set it back to true. Closing the window only hides it when close-to-tray is on, the tray is
 * supported and the tray setting is on; otherwise the application exits.
 */
package llc.itdev.incy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import java.awt.SystemTray

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.platform.createStatusIcon
import llc.itdev.incy.service.VpnController

import org.jetbrains.skia.Image
import org.koin.java.KoinJavaComponent

class ApplicationContent(
    private val preferences: PreferencesManager,
    private val themeViewModel: ThemeViewModel
) {
    @Composable
    fun ApplicationScope.Content() {
        val windowState = rememberWindowState(width = 1000.dp, height = 700.dp)
        val systemTrayEnabled by preferences.trayEnabledFlow().collectAsState(initial = false)
        val isTraySupported = remember { SystemTray.isSupported() }
        // Starts true, so the window is shown at launch even when the tray is enabled.
        var showWindow by remember { mutableStateOf(true) }
        // Passed to App and raised on every show request, so the value changes even when the
        // window is already visible.
        var trayClickCount by remember { mutableStateOf(0) }
        val closeToTrayEnabled by preferences.closeToTrayFlow().collectAsState(initial = true)

        // Bring the window back when it can no longer be restored from the tray
        LaunchedEffect(systemTrayEnabled) {
            // Example: with tray support, turning the tray off while the window is hidden shows
            // the window again. Without tray support, a true tray setting also forces the window
            // open, because no tray is composed to restore it.
            if (isTraySupported) {
                if (!systemTrayEnabled && !showWindow) showWindow = true
            } else if (systemTrayEnabled) {
                showWindow = true
            }
        }

        val showOnboarding by preferences.showOnboardingFlow().collectAsState(initial = false)
        // Follows the stored value: keyed on it, so each emission of the flow resets it.
        var shouldShowOnboarding by remember(showOnboarding) { mutableStateOf(showOnboarding) }
        val scope = rememberCoroutineScope()

        // Load Icon resources
        val iconSet by preferences.iconSetFlow().collectAsState(initial = "default")
        val iconPainter = remember(iconSet) {
            // For example, "blue" gives "icons/blue.png". If that resource is missing, "icon.png"
            // is tried, and if both are missing the painter is null.
            val resName = if (iconSet == "default") "icons/icon_1.png" else "icons/$iconSet.png"
            Thread.currentThread().contextClassLoader.getResourceAsStream(resName)?.use { 
                BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) 
            } ?: Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")?.use { 
                BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) 
            }
        }

        // Each dependency is looked up once per composition and kept across recompositions.
        val vpnViewModel = remember { KoinJavaComponent.get<VpnViewModel>(VpnViewModel::class.java) }
        val serversViewModel = remember { KoinJavaComponent.get<ServersViewModel>(ServersViewModel::class.java) }
        val appSettings = remember { KoinJavaComponent.get<AppSettings>(AppSettings::class.java) }
        val submitAction = remember { KoinJavaComponent.get<SubmitAction>(SubmitAction::class.java) }
        val statisticsActions = remember { KoinJavaComponent.get<StatisticsActions>(StatisticsActions::class.java) }
        val routingViewModel = remember { KoinJavaComponent.get<RoutingViewModel>(RoutingViewModel::class.java) }

        val deepLinkHandler = remember { KoinJavaComponent.get<DeepLinkHandler>(DeepLinkHandler::class.java) }
        // A second start of the program, incy://open and incy://close reach the window here.
        LaunchedEffect(Unit) {
            // Mapping the single-instance events to Unit drops their content, so only the arrival
            // of an event matters.
            merge(SingleInstance.events.map { }, deepLinkHandler.showRequests).collect { showWindow = true; trayClickCount++ }
        }
        LaunchedEffect(Unit) { deepLinkHandler.exitRequests.collect { exitApplication() } }

        // The tray is composed only when the platform supports it and the setting is on, using the
        // selected language's strings.
        if (isTraySupported && systemTrayEnabled) {
            val language by appSettings.language().collectAsState()
            val autoConnect by appSettings.autoConnect().collectAsState()
            LocalAppStrings.ProvideStrings(language) {
                trayContent(windowState, vpnViewModel, appSettings, onShowWindow = { showWindow = true }, onTrayClick = { trayClickCount++ }, autoConnect = autoConnect, iconPainter = iconPainter)
            }
        }


        val connectionState by VpnController.connectionState.collectAsState()
        
        // Dynamic icon generation based on connection state
        val dynamicTrayIcon = remember(connectionState) {
            // Rebuilt only when connectionState changes, and used as the window icon when
            // iconPainter is null.
            createStatusIcon(connectionState, 32)
        }
        // The tray shows the connection state; the window shows the chosen icon set, and the status
        // icon only when the set's image is missing.

        if (showWindow) {
            // A change of iconSet disposes of the Window and its content and builds them again.
            key(iconSet) {
                Window(
                    onCloseRequest = { 
                        if (closeToTrayEnabled && isTraySupported && systemTrayEnabled) {
                            showWindow = false
                        } else {
                            exitApplication() 
                        }
                    },
                    state = windowState,
                    title = "INCY",
                    icon = iconPainter ?: dynamicTrayIcon,
                    resizable = true
                ) {
                    App(
                        themeViewModel = themeViewModel,
                        iconSet = iconSet,
                        appSettings = appSettings,
                        trayClickCount = trayClickCount,
                        vpnViewModel = vpnViewModel,
                        serversViewModel = serversViewModel,
                        submitAction = submitAction,
                        statisticsActions = statisticsActions,
                        routingViewModel = routingViewModel,
                    onOnboardingStart = {
                        scope.launch {
                            // The repository is looked up only when onboarding starts, and
                            // refreshAll runs in the composition's coroutine scope.
                            KoinJavaComponent.get<SubscriptionRepository>(SubscriptionRepository::class.java).refreshAll()
                        }
                    },
                    showOnboarding = shouldShowOnboarding,
                    preferences = preferences,
                        onShowOnboardingChange = { show ->
                            shouldShowOnboarding = show
                            scope.launch {
                                preferences.setShowOnboarding(show)
                            }
                        }
                    )
                }
            }
        }
    }

}
