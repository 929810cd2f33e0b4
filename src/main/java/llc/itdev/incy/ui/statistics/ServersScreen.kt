/*
 * Builds the servers list as one lazy column fed by ServersViewModel and VpnViewModel flows, and
 * opens each dialog by setting a piece of remembered state that its dismiss clears. Configs are
 * grouped by subscription id. Each subscription gets a card, then its servers when expanded.
 * Configs whose subscription id is null or unknown are gathered under a separate heading. A search
 * hides subscriptions that have no servers in the grouped list and forces the others open. Rows
 * deep in the list can ask for a rename through LocalServerRename, which writes the same state the
 * details dialog's Edit uses.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.delay
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * Servers: the header (counts, ping all, reorder, add), search, one card per subscription with its
 * servers, the servers of no subscription, and the dialogs: add, server details, rename, reorder
 * and subscription settings.
 */
@Composable
fun ServersScreen(vpnViewModel: VpnViewModel, serversViewModel: ServersViewModel, submitAction: SubmitAction, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // Several of these State holders are passed on as holders, not values, so each callee reads
    // the current value itself.
    val configsState = serversViewModel.configs.collectAsState()
    val subscriptionsState = serversViewModel.subscriptions.collectAsState()
    val queryState = serversViewModel.searchQuery.collectAsState()
    val isTesting = serversViewModel.isLoading.collectAsState()
    val selectedState = vpnViewModel.selectedConfig.collectAsState()
    val busyIds = serversViewModel.busyConfigIds.collectAsState()
    val favoriteIds = serversViewModel.favoriteIds.collectAsState()
    // Read through delegation; it is compared below with each subscription id to show a loading
    // row in place of an empty server list.
    val refreshingId by serversViewModel.refreshingSubscriptionId.collectAsState()
    // Open or closed flag per subscription id, handed to each card; a missing key counts as open,
    // so a subscription starts expanded until its flag is set to false.
    val expandedMap = remember { mutableStateMapOf<String, Boolean>() }
    // Non-null while that subscription's settings dialog is open; it is handed to the cards and
    // cleared by the dialog's dismiss.
    val selectedSubscription = remember { mutableStateOf<Subscription?>(null) }
    val reorderOpen = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    val infoTarget = remember { mutableStateOf<VLESSConfig?>(null) }
    // Set by the details dialog's Edit or by any row through LocalServerRename, and cleared when
    // the rename dialog is dismissed.
    val renameTarget = remember { mutableStateOf<VLESSConfig?>(null) }
    val copied = remember { mutableStateOf(false) }

    // Provides the rename callback through the composition, so rows built deep inside the list can
    // open the rename dialog without the state being passed through every call.
    CompositionLocalProvider(LocalServerRename provides { renameTarget.value = it }) {
        val configs = configsState.value
        val subscriptions = subscriptionsState.value
        val searching = queryState.value.isNotBlank()
        // The grouping is redone only when a new configs list arrives. For example, A(s1),
        // B(null), C(s1) gives {s1=[A, C], null=[B]}.
        val bySubscription = remember(configs) { configs.groupBy { it.subscriptionId } }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.back(),
                        modifier = Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onBack).padding(6.dp),
                        tint = colors.textSecondary,
                    )
                    Spacer(Modifier.size(8.dp))
                    Box(Modifier.weight(1f)) {
                        // ServerRowContent returns a content function for the item scope, which is
                        // invoked here with the enclosing item's scope.
                        ServerRowContent(strings, colors, configsState, subscriptionsState, serversViewModel, { addOpen.value = true }, isTesting, reorderOpen)(this@item)
                    }
                }
            }
            // These spacer items reuse shared lambda instances from ServersScreenSingletons rather
            // than new ones on each recomposition.
            item(content = ServersScreenSingletons.spacer20Item)
            item { SearchItemContent(serversViewModel, queryState)(this) }
            item(content = ServersScreenSingletons.spacer6Item)
            subscriptions.forEach { subscription ->
                val own = bySubscription[subscription.id].orEmpty()
                // While searching, subscriptions without a match are left out and the rest stay open.
                if (searching && own.isEmpty()) return@forEach
                // Because of precedence this reads searching || (expandedMap[id] ?: true). A
                // search therefore opens every card it shows. Otherwise, with the map {s1=false},
                // s1 is closed and every other id is open.
                val expanded = searching || expandedMap[subscription.id] ?: true
                // Keyed by subscription id so the card keeps its identity and remembered state
                // when subscriptions are added, removed or reordered.
                item(key = subscription.id) {
                    // The fourth argument is true for the card whose subscription holds the
                    // selected config.
                    SubscriptionItemContent(
                        subscription, own, expanded, selectedState.value?.subscriptionId == subscription.id,
                        queryState, serversViewModel, expandedMap, selectedSubscription,
                    )(this)
                }
                // An expanded subscription with no servers that is being refreshed shows a loading
                // row. Otherwise an expanded one lists its servers, and a collapsed one adds
                // nothing before its spacer.
                if (expanded && own.isEmpty() && refreshingId == subscription.id) {
                    item { LoadingItemContent(colors)(this) }
                } else if (expanded) {
                    ConfigListItems(own, own, vpnViewModel, serversViewModel, false, selectedState, busyIds, favoriteIds, infoTarget, copied)
                }
                item(content = ServersScreenSingletons.spacer6ItemAlt)
            }
            val known = subscriptions.map { it.id }.toSet()
            // A server is loose when it has no subscription id or points at an id missing from the
            // list. The loop above never shows such servers, so they are listed here.
            val loose = configs.filter { it.subscriptionId == null || it.subscriptionId !in known }
            if (loose.isNotEmpty()) {
                item {
                    Text(
                        strings.otherServers(), color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                            .background(colors.surface).padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
                ConfigListItems(loose, loose, vpnViewModel, serversViewModel, false, selectedState, busyIds, favoriteIds, infoTarget, copied)
            }
            // The empty-state prompt needs no servers, no subscriptions and no search text, so a
            // search that finds nothing shows no prompt.
            if (configs.isEmpty() && subscriptions.isEmpty() && !searching) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 40.dp).clip(RoundedCornerShape(14.dp)).clickable { addOpen.value = true }.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AddIcon(colors).Content()
                        Spacer(Modifier.height(8.dp))
                        AddContentTitleText(strings, colors)()
                    }
                }
            }
            item(content = ServersScreenSingletons.bottomSpacerItem)
        }

        // Each dialog is shown while its state is set. Edit in the details dialog first clears
        // infoTarget and then sets renameTarget, so one dialog replaces the other.
        if (addOpen.value) AddContentDialog(submitAction, addOpen)
        // A delete callback is always passed here, so the details dialog offers Delete.
        infoTarget.value?.let { config ->
            ServerInfoDialog(
                config, serversViewModel,
                onRename = { renameTarget.value = it },
                onDelete = { serversViewModel.deleteConfig(it) },
                onDismiss = { infoTarget.value = null },
                onCopied = { copied.value = true },
            )
        }
        renameTarget.value?.let { config -> RenameServerDialog(config, serversViewModel, onDismiss = { renameTarget.value = null }) }
        // The dialog copies this list once when it opens, so later changes to the subscriptions do
        // not reach it.
        if (reorderOpen.value) ReorderDialog(subscriptions, serversViewModel, reorderOpen, colors)
        selectedSubscription.value?.let { subscription ->
            SubscriptionSettingsDialog(subscription, serversViewModel, onDismiss = { selectedSubscription.value = null })
        }
        // The notice and an effect keyed on Unit appear together. After 1500 ms the effect clears
        // the flag, which removes both. A second copy within that time finds the flag already
        // true, so the timer does not restart.
        if (copied.value) {
            LaunchedEffect(Unit) { delay(1500); copied.value = false }
            Box(Modifier.fillMaxSize().padding(bottom = 24.dp), contentAlignment = Alignment.BottomCenter) {
                Text(
                    strings.copiedToClipboard(), color = colors.textPrimary, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(colors.inputBackground).padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Server details: its fields, Edit (opens rename), Copy (its link) and, when [onDelete] is given,
 * Delete.
 */
@Composable
internal fun ServerInfoDialog(
    config: VLESSConfig,
    serversViewModel: ServersViewModel,
    onRename: (VLESSConfig) -> Unit,
    onDelete: ((VLESSConfig) -> Unit)?,
    onDismiss: () -> Unit,
    onCopied: () -> Unit = {},
) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // When the caller passes no onDelete, null is passed on. Otherwise Delete runs the callback
    // and then closes the dialog. Edit closes this dialog before calling onRename, and Copy calls
    // copyConfigLink and then onCopied.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ServerInfoHeader(config, colors) },
        text = {
            ServerInfoDialogContent(
                config, colors,
                onDelete = onDelete?.let { delete -> { delete(config); onDismiss() } },
                onEdit = { onDismiss(); onRename(config) },
                onCopy = { serversViewModel.copyConfigLink(config); onCopied() },
                strings = strings,
            )()
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.confirmLabel(), color = colors.accent) } },
        containerColor = colors.surface,
    )
}

/** Rename of a server; a blank name is ignored, Enter confirms. */
@Composable
internal fun RenameServerDialog(config: VLESSConfig, serversViewModel: ServersViewModel, onDismiss: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // Starts as the current name and resets only when a config with another id arrives, so
    // recomposition keeps the user's edits.
    val text = remember(config.id) { mutableStateOf(config.name) }
    // Shared by the field's Enter key and the confirm button; the name is trimmed before
    // renameConfig, and the dialog is closed after that call.
    val confirm: (String) -> Unit = { name -> serversViewModel.renameConfig(config, name.trim()); onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { RenameServerTitle(strings, colors).Content() },
        text = { RenameServerTextField(confirm, colors, text).Content() },
        confirmButton = { ConfirmRenameButton(confirm, text, strings, colors).Content() },
        dismissButton = { CancelRenameButton(onDismiss, strings, colors).Content() },
        containerColor = colors.surface,
    )
}

/** Saves a new order of the subscriptions (their order index) when Done is pressed. */
@Composable
private fun ReorderDialog(subscriptions: List<Subscription>, serversViewModel: ServersViewModel, open: MutableState<Boolean>, colors: AppColors) {
    val strings = LocalAppStrings.current
    // original and reordered are separate snapshot lists copied once when the dialog opens.
    val original = remember { subscriptions.toMutableStateList() }
    val reordered = remember { subscriptions.toMutableStateList() }
    // Done is enabled only when the id sequences differ. For example, [a, b, c] against [b, a, c]
    // enables it, while moving an item and back disables it again.
    val enabled = reordered.map { it.id } != original.map { it.id }
    Dialog(onDismissRequest = { open.value = false }) {
        ReorderDialogContent(
            colors, enabled, strings, original, reordered,
            onDismiss = { open.value = false },
            onConfirm = { ids ->
                serversViewModel.saveSortOrder(ids.mapNotNull { id -> original.find { it.id == id }?.url })
                open.value = false
            },
        )()
    }
}

/** Name and auto-update interval of a subscription; Save goes to saveSubscription. */
@Composable
private fun SubscriptionSettingsDialog(subscription: Subscription, serversViewModel: ServersViewModel, onDismiss: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // All three fields are keyed by subscription id, so opening another subscription starts fresh
    // while recomposition keeps edits.
    val text = remember(subscription.id) { mutableStateOf(subscription.displayName) }
    val autoUpdate = remember(subscription.id) { mutableStateOf(subscription.hasUpdateInterval) }
    val interval = remember(subscription.id) {
        // Picks the Interval whose millis equal the stored interval; a stored value that matches
        // no entry falls back to one hour.
        mutableStateOf(Interval.entries.firstOrNull { it.millis == subscription.updateInterval } ?: Interval.INTERVAL_1_HOUR)
    }
    Dialog(onDismissRequest = onDismiss) {
        SubscriptionSettingsContent(
            colors, strings, subscription, text, autoUpdate, interval, onDismiss,
            onSave = { serversViewModel.saveSubscription(it); onDismiss() },
        ).Content()
    }
}

/**
 * The add screen: subscription URLs and share links, one per line, imported by SubmitAction (Enter,
 * the check button or Add); paste and clear fill the field. It closes once an import succeeds.
 */
@Composable
private fun AddContentDialog(submitAction: SubmitAction, open: MutableState<Boolean>) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val input by submitAction.text.collectAsState()
    val loading = submitAction.loading.collectAsState()
    // The field's own state, kept equal to SubmitAction.text both ways.
    val text = remember { mutableStateOf(submitAction.text.value) }
    // Copies every new shared value into the field, and typing goes through setText, which writes
    // both. So external changes, such as a clear after an import, reach the field.
    LaunchedEffect(input) { text.value = input }
    val setText: (String) -> Unit = { text.value = it; submitAction.text.value = it }
    // Used by the trailing icon: it stores the given text first, so submit() sees it.
    val submit: (String) -> Unit = { setText(it); submitAction.submit() }
    val wasLoading = remember { mutableStateOf(false) }
    // Closes the dialog when loading goes from true to false and the shared text is then empty. So
    // true then false with the text cleared closes it, while a load that leaves text keeps it
    // open. wasLoading starts false, so the first run does nothing.
    LaunchedEffect(loading.value) {
        if (wasLoading.value && !loading.value && submitAction.text.value.isEmpty()) open.value = false
        wasLoading.value = loading.value
    }
    Dialog(onDismissRequest = { open.value = false }) {
        Surface(
            Modifier.widthIn(max = 460.dp),
            shape = RoundedCornerShape(20.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CompositionLocalProvider(LocalContentColor provides colors.textPrimary) {
                    AddContentTitleText(strings, colors)()
                }
                SubtitleTextContent(strings, colors)()
                OutlinedTextField(
                    value = text.value,
                    onValueChange = setText,
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(EnterKeyHandler(loading.value, true, submitAction)),
                    label = { Row { AddContentLabel(strings)(this) } },
                    trailingIcon = { SubmitIconButton(submit, text, open, colors).Content() },
                    minLines = 3,
                    maxLines = 6,
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 13.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.border,
                        cursorColor = colors.accent,
                        focusedLabelColor = colors.accent,
                        unfocusedLabelColor = colors.textMuted,
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty field takes the clip as it is. Otherwise the clip goes on a new
                    // line after the text, with trailing whitespace dropped: "a\n" plus "b" gives
                    // "a\nb". When nothing is read, nothing changes.
                    OutlinedButton(onClick = { readClipboard()?.let { clip -> setText(if (text.value.isBlank()) clip else text.value.trimEnd() + "\n" + clip) } }) {
                        with(PasteIconLabel(strings)) { invoke() }
                    }
                    OutlinedButton(onClick = { setText("") }) {
                        with(ClearIconLabel(strings)) { invoke() }
                    }
                }
                // Add submits the shared text directly, because setText already keeps it current.
                // It is disabled while loading or while the field is blank.
                Button(
                    onClick = { submitAction.submit() },
                    enabled = !loading.value && text.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onPrimary),
                ) { ProgressOrHintContent(colors, strings, loading)(this) }
            }
        }
    }
}

/**
 * Returns the clipboard text trimmed, or null when it is not a String, is empty after trimming, or
 * reading it throws; runCatching turns any failure into null.
 */
private fun readClipboard(): String? = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Material components (menus, dialogs, buttons, fields) of these screens in the app's colours, and
 * the app's text colour as the default content colour.
 */
@Composable
internal fun ScreenTheme(content: @Composable () -> Unit) {
    val colors = LocalAppColors.current
    // The scheme is rebuilt only when the app colours change.
    val scheme = remember(colors) { schemeOf(colors) }
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalContentColor provides colors.textPrimary, content = content)
    }
}

private fun schemeOf(c: AppColors): ColorScheme {
    // The base follows the background's brightness: luminance under 0.5, as with a near-black
    // background, picks the dark defaults. copy overrides only the roles it names, and the rest
    // keep the base values.
    val base = if (c.background.luminance() < 0.5f) darkColorScheme() else lightColorScheme()
    // Every surface container level maps to surface except the highest, which takes the input
    // background.
    return base.copy(
        primary = c.accent, onPrimary = c.onPrimary, secondary = c.secondary,
        background = c.background, onBackground = c.text, surface = c.surface, onSurface = c.text,
        surfaceVariant = c.inputBackground, onSurfaceVariant = c.textSecondary,
        surfaceContainerLowest = c.surface, surfaceContainerLow = c.surface, surfaceContainer = c.surface,
        surfaceContainerHigh = c.surface, surfaceContainerHighest = c.inputBackground,
        outline = c.border, outlineVariant = c.divider, error = c.error,
    )
}
