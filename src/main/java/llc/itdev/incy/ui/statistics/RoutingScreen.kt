package llc.itdev.incy.ui.statistics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

/** Routing profiles: the list, and the editor while one is open. */
@Composable
fun RoutingScreen(routingViewModel: RoutingViewModel, onBack: () -> Unit) {
    val showEditor by routingViewModel.showEditor.collectAsState()
    val editing by routingViewModel.editingProfile.collectAsState()
    // The delegated property is copied into a local val, because Kotlin cannot smart-cast a
    // delegated property to non-null.
    val profile = editing
    if (showEditor && profile != null) {
        // key compares by equality. When a different profile is opened, the editor's remembered
        // fields are discarded and reloaded from the new profile, so the previous profile's text
        // is not kept.
        key(profile) { RoutingProfileEditor(profile, routingViewModel) }
    } else {
        // Shown when showEditor is false and also when no profile is being edited, so an open flag
        // with a null profile still falls back to the list.
        RoutingProfilesList(routingViewModel, onBack)
    }
}

/** A routing profile offered by an incy://routing/add link, to review and save. */
@Composable
fun RoutingImportScreen(profile: RoutingProfile, routingViewModel: RoutingViewModel, onDone: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // Looked up in Koin once and kept by remember, unlike the view model, which is passed in.
    val repository = remember { KoinJavaComponent.get<ProfileRepository>(ProfileRepository::class.java) }
    val selectedName by routingViewModel.selectedName.collectAsState()
    val scope = rememberCoroutineScope()
    // These states are keyed on profile, so a differently offered profile starts with no message,
    // no failure and nothing saved.
    val message = remember(profile) { mutableStateOf("") }
    val failed = remember(profile) { mutableStateOf(false) }
    val saving = remember(profile) { mutableStateOf(false) }
    var saved by remember(profile) { mutableStateOf(false) }
    var showRules by remember(profile) { mutableStateOf(false) }
    val sections = listOf(
        "Proxy" to profile.proxyDomains + profile.proxyIps,
        "Direct (bypass VPN)" to profile.directDomains + profile.directIps,
        "Block" to profile.blockDomains + profile.blockIps,
    ).map { (title, entries) -> title to entries.filter { it.isNotBlank() } }

    // Padding comes after verticalScroll, so the 24 dp inset scrolls with the content. Long rule
    // lists can therefore scroll the whole screen.
    Column(
        Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(24.dp)
    ) {
        Text(strings.routingAddUrl, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The provider sets LocalContentColor to the secondary text colour for whatever the
        // ProfileSubtitleText instance composes when invoked.
        CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
            ProfileSubtitleText(strings)()
        }
        Spacer(Modifier.height(16.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
                ProfileNameText(strings)()
            }
            Text(profile.name, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            if (profile.description.isNotEmpty()) {
                Text(profile.description, color = colors.textSecondary, fontSize = 13.sp)
            }
            // The status text appears only when the offered profile's name equals the currently
            // selected name.
            if (profile.name == selectedName) ProfileStatusText(strings, colors)()
            CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
                // If all three filtered sections are empty, a single detail text replaces the
                // counts. Otherwise all three counts are joined, zeros included, e.g. "Proxy: 2 ·
                // Direct (bypass VPN): 0 · Block: 1".
                if (sections.all { it.second.isEmpty() }) {
                    ProfileDetailText(strings)()
                } else {
                    Text(sections.joinToString(" · ") { "${it.first}: ${it.second.size}" }, fontSize = 13.sp)
                }
            }
        }
        TextButton(onClick = { showRules = !showRules }) {
            Text(strings.routingRulesLabel(), color = colors.accent)
            Icon(if (showRules) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = colors.accent)
        }
        AnimatedVisibility(showRules) {
            // Only non-empty sections are listed, each as a title, its entries in monospace and an
            // 8 dp gap. The lambda is handed to ExpandableRulesContent, and invoke() composes that
            // instance.
            with(ExpandableRulesContent(colors) {
                sections.filter { it.second.isNotEmpty() }.forEach { (title, entries) ->
                    Text(title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    entries.forEach {
                        Text(it, color = colors.textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }) { invoke() }
        }
        // The message row exists only while the text is non-empty. failed picks error or success
        // colour.
        if (message.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(message.value, color = if (failed.value) colors.error else colors.success, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDone) {
                // Both labels call onDone. After a successful save the cancel label turns into
                // confirm.
                Text(if (saved) strings.confirmLabel() else strings.cancelLabel(), color = colors.textSecondary)
            }
            // The save button disappears once saved is true, so this screen cannot save the same
            // profile twice.
            if (!saved) {
                Button(
                    onClick = {
                        if (!saving.value) {
                            saving.value = true
                            scope.launch {
                                ImportProfileAction(repository, profile, message, failed, saving).run()
                                // saved is read from failed only after run() returns, so it
                                // reflects what ImportProfileAction wrote. The coroutine belongs
                                // to rememberCoroutineScope and is cancelled if this screen leaves
                                // composition.
                                saved = !failed.value
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onPrimary)
                ) {
                    // Button content comes from DownloadStatusRow, which receives the same saving
                    // state.
                    with(DownloadStatusRow(colors, strings, saving)) { invoke() }
                }
            }
        }
    }
}

/** Tag of a profile card: active (accent) or inactive (muted). */
@Composable
fun RoutingStatusBadge(active: Boolean) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // One colour drives the label text and, at 15% alpha, the rounded background behind it.
    val color = if (active) colors.accent else colors.textMuted
    Box(
        Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(if (active) strings.activeLabel else strings.inactiveLabel, color = color, fontSize = 10.sp)
    }
}

/** Edit, delete and set-active buttons of a profile. */
@Composable
internal fun ActionButtons(onEdit: () -> Unit, onDelete: () -> Unit, onSelect: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onEdit) { Text(strings.menuEdit(), color = colors.textPrimary, fontSize = 13.sp) }
        // Only delete uses the error colour, and only set-active uses the accent.
        TextButton(onClick = onDelete) { Text(strings.menuDelete(), color = colors.error, fontSize = 13.sp) }
        TextButton(onClick = onSelect) { Text(strings.menuSetActive(), color = colors.accent, fontSize = 13.sp) }
    }
}

@Composable
private fun RoutingProfilesList(vm: RoutingViewModel, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val profiles by vm.profiles.collectAsState()
    val selectedName by vm.selectedName.collectAsState()
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes. When copied turns true, it waits 2000 ms and
    // clears it. Copying again while copied is still true leaves the key unchanged, so the
    // existing timer is not extended.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }
    // A local function, so the copy and share actions share the clipboard and the copied flag.
    fun copy(text: String) {
        clipboard.setText(AnnotatedString(text))
        copied = true
    }

    // The header is composed after the LazyColumn inside the Box, so it draws over the list. The
    // top spacer item keeps the first card clear of it.
    Box(Modifier.fillMaxSize().background(colors.background)) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = RoutingSettingsScreenLambdas.topSpacerLambda)
            item { with(DescriptionItem(strings, colors)) { Content() } }
            // Profile names serve as item keys, and LazyColumn requires keys to be unique. The
            // editor's save() check and copyName help keep names distinct.
            items(profiles, key = { it.name }) { profile ->
                val menuExpanded = remember { mutableStateOf(false) }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)) {
                    // Duplicate saves a copy under a name from copyName that no listed profile
                    // has. The localized routingCopyName format makes the first candidate.
                    RoutingProfileCardContent(
                        profile, profile.name == selectedName, colors, strings, menuExpanded,
                        onEdit = { vm.openEditor(profile) },
                        onDuplicate = { vm.saveProfile(profile.copy(name = copyName(profile.name, profiles, strings::routingCopyName))) },
                        onDelete = { vm.deleteProfile(profile) },
                        onSelect = { vm.activate(profile.name) },
                    )
                    Row(Modifier.padding(start = 48.dp, end = 8.dp, bottom = 8.dp)) {
                        ProfileAction(strings.editLabel, RoutingSettingsScreenLambdas.editIconLambda) { vm.openEditor(profile) }
                        ProfileAction(strings.copyLabel, RoutingSettingsScreenLambdas.copyIconLambda) {
                            vm.readProfile(profile.name) { copy(it) }
                        }
                        ProfileAction(strings.share, RoutingSettingsScreenLambdas.shareIconLambda) {
                            vm.readProfile(profile.name) { copy(shareLink(it)) }
                        }
                    }
                }
            }
            item(content = RoutingSettingsScreenLambdas.bottomSpacerLambda)
        }
        RoutingHeader(strings.routingTitle, onClose = onBack, closeIcon = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back(), tint = colors.textPrimary)
        }) {
            // Visible for the two seconds that copied stays true.
            if (copied) Text(strings.copiedToClipboard(), color = colors.success, fontSize = 12.sp)
            IconButton(onClick = { vm.createProfile() }) {
                Icon(Icons.Default.Add, strings.addLabel(), tint = colors.accent)
            }
        }
    }
}

@Composable
private fun RoutingProfileEditor(original: RoutingProfile, vm: RoutingViewModel) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    // The fake DNS flag is an app-wide setting held in AppSettings, not a field of the profile.
    val appSettings = remember { KoinJavaComponent.get<AppSettings>(AppSettings::class.java) }
    val profiles by vm.profiles.collectAsState()
    // Decided once, by equality, when the editor opens. If original was not in the list, save()
    // adds the profile without replacing any name.
    val isStored = remember { original in vm.profiles.value }
    val scope = rememberCoroutineScope()

    // Each field is copied into state only once. The key(profile) in RoutingScreen is what reloads
    // these for another profile.
    val name = remember { mutableStateOf(original.name) }
    val globalProxy = remember { mutableStateOf(original.bypassAll) }
    val openRoute = remember { mutableStateOf<String?>(null) }
    // List fields are edited as text with one entry per line.
    val proxyDomains = remember { mutableStateOf(original.proxyDomains.joinToString("\n")) }
    val proxyIps = remember { mutableStateOf(original.proxyIps.joinToString("\n")) }
    val directDomains = remember { mutableStateOf(original.directDomains.joinToString("\n")) }
    val directIps = remember { mutableStateOf(original.directIps.filter { it != PRIVATE_IPS }.joinToString("\n")) }
    val bypassLan = remember { mutableStateOf(PRIVATE_IPS in original.directIps) }
    val blockDomains = remember { mutableStateOf(original.blockDomains.joinToString("\n")) }
    val blockIps = remember { mutableStateOf(original.blockIps.joinToString("\n")) }
    val remoteDnsType = remember { mutableStateOf(original.primaryDnsType) }
    val remoteDohUrl = remember { mutableStateOf(original.primaryDohUrl) }
    val remoteIp = remember { mutableStateOf(original.primaryDns) }
    val domesticDnsType = remember { mutableStateOf(original.secondaryDnsType) }
    val domesticDohUrl = remember { mutableStateOf(original.secondaryDohUrl) }
    val domesticIp = remember { mutableStateOf(original.secondaryDns) }
    val fakeDns = remember { mutableStateOf(appSettings.fakeDnsEnabled.value) }
    // A null strategy is shown as AS_IS, and it is saved as AS_IS too.
    val strategy = remember { mutableStateOf(original.domainStrategy ?: DomainStrategy.AS_IS) }
    val geoIpUrl = remember { mutableStateOf(original.geoIpUrl) }
    val geoSiteUrl = remember { mutableStateOf(original.geoSiteUrl) }
    val sourceUrl = remember { mutableStateOf(original.sourceUrl.orEmpty()) }
    val interval = remember { mutableStateOf(original.updateInterval) }
    val isDownloading = remember { mutableStateOf(false) }
    // Stays null until the geo files' timestamp has been read. isDownloaded follows it as a
    // derived state.
    val geoUpdated = remember { mutableStateOf<Long?>(null) }
    val isDownloaded = remember { derivedStateOf { geoUpdated.value != null } }
    var error by remember { mutableStateOf<String?>(null) }

    // Copies original, so fields the editor lacks keep their values. Texts are trimmed, and lists
    // go through entries. Direct IPs drop any typed geoip:private and append one at the end when
    // Bypass LAN is on, so it appears at most once. An empty source URL becomes null.
    fun edited(): RoutingProfile = original.copy(
        name = name.value.trim(),
        bypassAll = globalProxy.value,
        proxyDomains = entries(proxyDomains.value),
        proxyIps = entries(proxyIps.value),
        directDomains = entries(directDomains.value),
        directIps = entries(directIps.value).filter { it != PRIVATE_IPS } + listOfNotNull(PRIVATE_IPS.takeIf { bypassLan.value }),
        blockDomains = entries(blockDomains.value),
        blockIps = entries(blockIps.value),
        primaryDns = remoteIp.value.trim(),
        primaryDnsType = remoteDnsType.value,
        primaryDohUrl = remoteDohUrl.value.trim(),
        secondaryDns = domesticIp.value.trim(),
        secondaryDnsType = domesticDnsType.value,
        secondaryDohUrl = domesticDohUrl.value.trim(),
        domainStrategy = strategy.value,
        geoIpUrl = geoIpUrl.value.trim(),
        geoSiteUrl = geoSiteUrl.value.trim(),
        sourceUrl = sourceUrl.value.trim().ifEmpty { null },
        updateInterval = interval.value,
    )

    fun save() {
        val profile = edited()
        // A name is taken if any profile has it, unless a stored profile keeps its own name.
        // Saving stored "Home" as "Home" passes. Renaming it to an existing "Work" fails.
        val taken = profiles.any { it.name == profile.name } && !(isStored && profile.name == original.name)
        // The name is trimmed in edited(), so a name of only spaces counts as empty. The empty
        // check runs before the taken check.
        error = when {
            profile.name.isEmpty() -> strings.routingNameRequired()
            taken -> strings.routingNameTaken()
            else -> null
        }
        // On an error nothing is saved and the editor stays open, showing the message at the top
        // of the list.
        if (error != null) return
        vm.saveProfile(profile, replacing = if (isStored) original.name else null)
        // The app setting is written only when the switch differs from it. This happens after the
        // profile is saved and before the editor closes.
        if (fakeDns.value != appSettings.fakeDnsEnabled.value) appSettings.setFakeDnsEnabled(fakeDns.value)
        vm.closeEditor()
    }

    // The files of the profile's folder, read again after each download.
    LaunchedEffect(name.value, isDownloading.value) {
        // Rerun on every change to the name text and whenever downloading flips. It reads only
        // while not downloading, which means on open and after a download ends. The read runs on
        // the IO dispatcher and uses the trimmed current name.
        if (!isDownloading.value) {
            geoUpdated.value = withContext(Dispatchers.IO) { vm.geoUpdatedAt(original.copy(name = name.value.trim())) }
        }
    }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = RoutingSettingsScreenLambdas.topSpacerLambda)
            // The error item is added only while there is an error, so the rows below it shift
            // down by one.
            error?.let { item { Text(it, color = colors.error, fontSize = 13.sp) } }
            // These item objects are invoked with the item's LazyItemScope as their argument.
            item { BasicSettingsItem(name, globalProxy)(this) }
            item { ProxyRouteItem(colors, openRoute, proxyDomains, proxyIps) }
            item { DirectRouteItem(openRoute, directDomains, directIps, bypassLan) }
            item { BlockSectionItem(colors, openRoute, blockIps, blockDomains) }
            item {
                DnsSettingsItem(
                    colors, remoteDnsType, remoteDohUrl, remoteIp, domesticDnsType, domesticDohUrl, domesticIp, fakeDns
                )(this)
            }
            item { AdvancedSectionItem(colors, strategy) }
            item {
                with(
                    GeoDataSection(
                        strings, colors, geoIpUrl, geoSiteUrl, scope, edited(), vm, isDownloading, isDownloaded, geoUpdated
                    )
                ) { invoke() }
            }
            item { with(SourceSettingsItem(colors, original, sourceUrl, interval, strings)) { Content() } }
            item(content = RoutingSettingsScreenLambdas.bottomSpacerLambda)
        }
        // The title follows the name as typed. Closing does not call save(), so unsaved edits are
        // dropped.
        RoutingHeader(name.value, onClose = { vm.closeEditor() }, closeIcon = { RoutingProfileCloseIcon(colors) }) {
            TextButton(onClick = { save() }) { SaveButtonContent(colors)(this) }
        }
    }
}

/** 50 dp bar over the top spacer of the list: close or back, a title and the actions. */
@Composable
private fun RoutingHeader(
    title: String,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    val colors = LocalAppColors.current
    // The background is opaque, so list items scrolled beneath the fixed 50 dp bar stay hidden.
    Row(
        Modifier.fillMaxWidth().height(50.dp).background(colors.background).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose) { closeIcon() }
        // The title takes the spare width and is kept to one line, which leaves room for the
        // actions.
        Text(
            title, Modifier.weight(1f), color = colors.textPrimary, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1
        )
        actions()
    }
}

@Composable
private fun ProfileAction(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The label has no colour of its own, so it takes the accent content colour set here. The icon
    // is given a fixed 16 dp box.
    TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(contentColor = colors.accent)) {
        Box(Modifier.size(16.dp)) { icon() }
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 13.sp)
    }
}

/** Direct route of the private ranges: the editor's "Bypass LAN" switch. */
private const val PRIVATE_IPS = "geoip:private"

/**
 * lines() splits on \n, \r\n and \r. Each line is trimmed and empty lines are dropped, while
 * duplicates are kept. Example: " a.com\n\n b.com " gives ["a.com", "b.com"].
 */
private fun entries(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

/** A name for a copy of [name] that no profile has yet. */
private fun copyName(name: String, profiles: List<RoutingProfile>, format: (String) -> String): String {
    val taken = profiles.map { it.name }.toSet()
    val first = format(name)
    // The first candidate is format(name). If it is taken, " 2", " 3" and so on are appended until
    // a free name appears. Example: if F and "F 2" are taken, the result is "F 3". The set is
    // finite, so the search always ends.
    return if (first !in taken) first else generateSequence(2) { it + 1 }.map { "$first $it" }.first { it !in taken }
}

/** The incy://routing/add link that offers the profile [json] to another copy of the app. */
private fun shareLink(json: String): String =
    "incy://routing/add/" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(JSONObject(json).toString().toByteArray())
