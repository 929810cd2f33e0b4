/*
 * Builds the home screen as one lazy column driven by VpnViewModel and ServersViewModel flows,
 * which are collected as Compose state. A LaunchedEffect keyed on the connection start time writes
 * the elapsed time into local state, and the status header reads it. The list runs from the top
 * bar through status, the connect button, an optional error banner and the selected server's card
 * with its info button, to the servers card, whose rows appear only while expandedState is true.
 * Two local targets open dialogs after the list: infoTarget shows server info, and renaming from
 * there sets renameTarget.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * Home: the brand and the provider's links, the settings entry, status with the session timer and
 * traffic, the connect button, the connection error, the selected server's card (its details open
 * the server info dialog) and the collapsible servers card, whose arrow leads to the servers.
 */
@Composable
fun HomeScreen(
    vpnViewModel: VpnViewModel,
    serversViewModel: ServersViewModel,
    appSettings: AppSettings,
    expandedState: MutableState<Boolean>,
    onOpenServers: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val statusState = vpnViewModel.connectionState.collectAsState()
    val sessionState = vpnViewModel.trafficStats.collectAsState()
    val connectedSince by vpnViewModel.connectedSince.collectAsState()
    val errorState = vpnViewModel.errorMessage.collectAsState()
    val selectedState = vpnViewModel.selectedConfig.collectAsState()
    val subscriptionState = vpnViewModel.activeSubscription.collectAsState()
    val configs by vpnViewModel.configs.collectAsState()
    val busyIds = serversViewModel.busyConfigIds.collectAsState()
    val favoriteIds = serversViewModel.favoriteIds.collectAsState()
    // derivedStateOf makes isPremium change only when the nested flag flips, so other subscription
    // updates do not recompose its readers. A null subscription or a null premiumConfig yields
    // false.
    val isPremium = remember { derivedStateOf { subscriptionState.value?.premiumConfig?.isPremiumActive == true } }
    // A null target means no dialog is shown; setting a config opens its dialog.
    val infoTarget = remember { mutableStateOf<VLESSConfig?>(null) }
    val renameTarget = remember { mutableStateOf<VLESSConfig?>(null) }

    // The session timer ticks once a second while connected.
    val elapsedState = remember { mutableLongStateOf(0L) }
    // Keying on connectedSince restarts the loop for each new connection and cancels the old one.
    // When it becomes null, the timer resets to 0 and the effect ends. For example, a start 10 000
    // ms ago shows 10 000, then about 11 000 one delay later. The loop only stops when the key
    // changes or the screen leaves composition, because delay is cancellable.
    LaunchedEffect(connectedSince) {
        val since = connectedSince ?: run { elapsedState.longValue = 0L; return@LaunchedEffect }
        while (true) {
            elapsedState.longValue = System.currentTimeMillis() - since
            delay(1000)
        }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) gives the header links all the width left over, which pushes the
                // badge and the settings button to the end.
                Box(Modifier.weight(1f)) { HeaderLinksItem(colors, isPremium, subscriptionState, strings).run { invoke() } }
                if (isPremium.value) HomeScreenLambdas.starBadge()
                // Clip comes before clickable, so the ripple stays inside the 32.dp circle.
                Box(Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onOpenSettings), contentAlignment = Alignment.Center) {
                    CompositionLocalProvider(LocalContentColor provides colors.textSecondary) { HomeScreenLambdas.settingsIcon() }
                }
            }
        }
        item(content = HomeScreenLambdas.spacerBelowTopBar)
        // State holders are passed instead of their values, so the reads happen inside the item.
        // HomeScreen never reads elapsedState itself, so the once-a-second tick does not recompose
        // the whole screen.
        item { ServerHeaderItem(sessionState, elapsedState, statusState) }
        item(content = HomeScreenLambdas.spacerBelowSessionHeader)
        item { ConnectButtonItem(vpnViewModel, statusState) }
        // The error banner and its spacer are added only while a message is present; clearing the
        // message removes both items.
        if (errorState.value != null) {
            item(content = HomeScreenLambdas.spacerAboveErrorBanner)
            item { ErrorBannerRow(colors, errorState) }
        }
        item(content = HomeScreenLambdas.spacerAboveServerCard)
        item { ServerConfigItem(statusState, selectedState) }
        // The info button row exists only while a server is selected, and its click opens the
        // dialog for the config captured when the row was built.
        selectedState.value?.let { selected ->
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    ServerInfoButton(onClick = { infoTarget.value = selected }, strings = strings, theme = colors)
                }
            }
        }
        item(content = HomeScreenLambdas.divider)
        item(content = HomeScreenLambdas.groupSpacer)
        // ServerItemContent returns a value that is invoked right away with this item's scope.
        item { ServerItemContent(configs, expandedState.value, onOpenServers, expandedState)(this) }
        if (expandedState.value) {
            // Rows are keyed by config.id so they keep their identity when the list reorders;
            // LazyColumn rejects duplicate keys. With three configs, only index 2 matches
            // lastIndex and is flagged as the final row.
            itemsIndexed(configs, key = { _, config -> config.id }) { index, config ->
                renderSubscriptionServerRowContainer(index == configs.lastIndex) {
                    ConfigItemContent(config, vpnViewModel, serversViewModel, true, selectedState, busyIds, favoriteIds)()
                }
            }
        }
        item(content = HomeScreenLambdas.itemSpacer)
        item(content = HomeScreenLambdas.spacerBelowServerList)
        item(content = HomeScreenLambdas.bottomSpacer)
    }

    // From home the details offer rename and copy, not delete.
    infoTarget.value?.let { config ->
        ServerInfoDialog(config, serversViewModel, onRename = { renameTarget.value = it }, onDelete = null, onDismiss = { infoTarget.value = null })
    }
    // The info dialog's onRename sets renameTarget and does not itself clear infoTarget. The
    // rename dialog is composed after the info dialog and clears only its own target when
    // dismissed.
    renameTarget.value?.let { config ->
        RenameServerDialog(config, serversViewModel, onDismiss = { renameTarget.value = null })
    }
}
