/*
 * Builds the desktop window's content and the tray icon. App collects the language and the
 * connection state and shows either the onboarding screen or MainContent, depending on
 * showOnboarding, a flag the caller owns. Pressing Start calls onOnboardingStart and then
 * onShowOnboardingChange(false), so the caller must flip that flag for the main content to appear.
 * A tray click reaches App only through trayClickCount, and each new value of that count raises
 * the window. trayContent wires the tray menu to the window state, the VPN view model and the
 * auto-connect setting.
 */
package llc.itdev.incy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.platform.SystemTray
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors

/** The window's content: onboarding while it is due, else the main screen. */
@Composable
fun FrameWindowScope.App(
    themeViewModel: ThemeViewModel,
    iconSet: String,
    appSettings: AppSettings,
    trayClickCount: Int,
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    submitAction: SubmitAction,
    statisticsActions: StatisticsActions,
    routingViewModel: RoutingViewModel,
    onOnboardingStart: () -> Unit,
    showOnboarding: Boolean,
    preferences: PreferencesManager,
    onShowOnboardingChange: (Boolean) -> Unit,
) {
    // Language and connection are kept as State objects, and MainContent receives the States
    // themselves rather than their current values.
    val language = appSettings.language().collectAsState()
    val isConnected = vpnViewModel.connected.collectAsState()
    val scope = rememberCoroutineScope()
    // Kept here and handed down to MainContent, so it lives as long as App does rather than as
    // long as one screen.
    val expandedState = remember { mutableStateOf(false) }

    // A tray click or a request to show brings the window back to the front.
    LaunchedEffect(trayClickCount) {
        // The effect re-runs only when the count changes, and the starting value 0 means no click
        // yet. With 0 the first composition leaves the window alone, while 1, 2 and 3 each raise
        // it.
        if (trayClickCount > 0) {
            // The window is restored from the minimized state before it is moved to the front and
            // asked for focus.
            window.isMinimized = false
            window.toFront()
            window.requestFocus()
        }
    }

    if (showOnboarding) {
        // The strings follow the collected language, and the colors follow the theme and the
        // connection state.
        LocalAppStrings.ProvideStrings(language.value) {
            LocalAppColors.ProvideColors(themeViewModel, isConnected.value) {
                // onOnboardingStart runs before the flag is cleared, so its work starts while
                // onboarding is still on screen.
                OnboardingScreen(onStart = {
                    onOnboardingStart()
                    onShowOnboardingChange(false)
                })
            }
        }
    } else {
        MainContent(
            language, themeViewModel, isConnected, this, vpnViewModel, serversViewModel, appSettings,
            submitAction, statisticsActions, routingViewModel, scope, preferences, expandedState
        )
    }
}

/** The first-start screen: what the app does, and a button to begin. */
@Composable
private fun OnboardingScreen(onStart: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    Column(
        Modifier.fillMaxSize().background(colors.background).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("INCY", color = colors.accent, style = androidx.compose.material3.MaterialTheme.typography.displayMedium)
        Text(strings.onboardingText(), color = colors.textPrimary, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 480.dp))
        Button(onClick = onStart, colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent())) {
            Text(strings.onboardingStart())
        }
    }
}

/** The tray icon and its menu. */
@Composable
fun ApplicationScope.trayContent(
    windowState: WindowState,
    vpnViewModel: VpnViewModel,
    appSettings: AppSettings,
    onShowWindow: () -> Unit,
    onTrayClick: () -> Unit,
    autoConnect: Boolean,
    iconPainter: Painter?,
) {
    val scope = rememberCoroutineScope()
    // scope = this passes the ApplicationScope, which onExit also uses. The coroutine scope from
    // rememberCoroutineScope serves onConnect, which awaits awaitSelectedConfig and then calls
    // connectAction, outside the tray's click handler.
    SystemTray(
        scope = this,
        painter = iconPainter,
        onTrayClick = {
            windowState.isMinimized = false
            onShowWindow()
            onTrayClick()
        },
        onConnect = { scope.launch { connectAction(vpnViewModel, awaitSelectedConfig(vpnViewModel)) } },
        autoConnectEnabled = autoConnect,
        onAutoConnectChange = { appSettings.setAutoConnect(it) },
        onExit = ExitApplicationRef(this),
    )
}
