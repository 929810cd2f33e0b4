/*
 * Rows, cards and small parts of the servers list that the list pieces call: the row container of
 * a subscription card, the server rows, the subscription card header, the search field, menu icons
 * and the body of the reorder dialog. Colours come from LocalAppColors, text from LocalAppStrings.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.service.ProxyService

/** Opens the rename dialog for a server; the servers screen provides it to the rows' menus. */
internal val LocalServerRename = compositionLocalOf<(VLESSConfig) -> Unit> { {} }

/** The Compact layout style: server rows and subscription headers take less vertical padding. */
internal val LocalCompactLayout = compositionLocalOf { false }

/**
 * One row of a subscription card: the card's surface continues under the row, and the last row
 * closes the card with rounded bottom corners.
 */
@Composable
fun renderSubscriptionServerRowContainer(isLast: Boolean, content: @Composable () -> Unit) {
    val colors = LocalAppColors.current
    val shape = if (isLast) RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp) else RectangleShape
    Box(
        Modifier.fillMaxWidth().clip(shape).background(colors.surface)
            .padding(start = 8.dp, end = 8.dp, bottom = if (isLast) 8.dp else 0.dp)
    ) { content() }
}

/**
 * A server row of the servers list: tap selects, the speed button pings ([isPinging] shows the
 * ping running), the heart marks a favourite ([isFavorite]) and the menu holds the other
 * actions: favourite, rename, details ([onDetails]), copy link ([onCopyLink]), copy JSON
 * and delete ([onDelete]). A row that is not [isLastItem] draws a divider below it.
 */
@Composable
internal fun ServerListItem(
    config: VLESSConfig,
    isSelected: Boolean,
    isPinging: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onPing: () -> Unit,
    onDelete: () -> Unit,
    onDetails: (VLESSConfig) -> Unit,
    onCopyLink: (VLESSConfig) -> Unit,
    onToggleFavorite: () -> Unit,
    isLastItem: Boolean,
) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val rename = LocalServerRename.current
    val menuOpen = remember { mutableStateOf(false) }
    Column {
        ServerRowBody(config, isSelected, isPinging, isFavorite, onClick, onPing, onToggleFavorite) {
            Box {
                Icon(
                    Icons.Default.MoreVert, contentDescription = "Menu",
                    modifier = Modifier.size(28.dp).clip(CircleShape).clickable { menuOpen.value = true }.padding(5.dp),
                    tint = colors.textSecondary,
                )
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    ServerRowMenu(
                        server = config,
                        isFavorite = isFavorite,
                        showCopyJson = true,
                        strings = strings,
                        colors = colors,
                        expanded = menuOpen,
                        onToggleFavorite = onToggleFavorite,
                        onRename = { rename(config) },
                        onDetails = onDetails,
                        onCopyJson = { copyConfigJson(it) },
                        onCopyLink = onCopyLink,
                        onDelete = onDelete,
                    )
                }
            }
        }
        if (!isLastItem) Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp).height(1.dp).background(colors.divider.copy(alpha = 0.4f)))
    }
}

/**
 * The simpler server row (select, ping, favourite), as the home screen's list shows it: [isActive]
 * highlights the selected server, [isPinging] shows its ping running, [isFavorite] fills
 * the heart; [indent] moves the row in under a card header.
 */
@Composable
internal fun showConfigItemSimple(
    config: VLESSConfig,
    isActive: Boolean,
    isPinging: Boolean,
    isFavorite: Boolean,
    onSelect: () -> Unit,
    onPing: () -> Unit,
    onFavorite: () -> Unit,
    indent: Boolean,
) {
    Box(Modifier.padding(start = if (indent) 6.dp else 0.dp)) {
        ServerRowBody(config, isActive, isPinging, isFavorite, onSelect, onPing, onFavorite) {}
    }
}

/** Row of [ServerListItemContent]: the server whose id is in [selectedState] is highlighted, [pingState] holds latencies by id and [pingingIdState] the id being pinged. */
internal class ServerItemRow(
    private val config: VLESSConfig,
    private val vpnViewModel: VpnViewModel,
    private val serversViewModel: ServersViewModel,
    private val indent: Boolean,
    private val selectedState: State<String?>,
    private val pingState: State<Map<String, Int>>,
    private val pingingIdState: State<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        showConfigItemSimple(
            config = pingState.value[config.id]?.let { config.copy(latencyMs = it) } ?: config,
            isActive = selectedState.value == config.id,
            isPinging = pingingIdState.value == config.id,
            isFavorite = false,
            onSelect = { vpnViewModel.selectConfig(config) },
            onPing = { serversViewModel.pingConfig(config) },
            onFavorite = { serversViewModel.toggleFavorite(config) },
            indent = indent,
        )
    }
}

@Composable
private fun ServerRowBody(
    config: VLESSConfig,
    selected: Boolean,
    pinging: Boolean,
    favorite: Boolean,
    onSelect: () -> Unit,
    onPing: () -> Unit,
    onFavorite: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val colors = LocalAppColors.current
    val compact = LocalCompactLayout.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 0.dp else 2.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onSelect).padding(horizontal = 10.dp, vertical = if (compact) 3.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            val flag = config.getFlagEmoji()
            if (flag != null) Text(flag, fontSize = 18.sp)
            else Box(Modifier.size(8.dp).clip(CircleShape).background(if (selected) colors.accent else colors.textMuted))
        }
        Column(Modifier.weight(1f)) {
            Text(
                config.displayName(), color = colors.textPrimary, fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${config.protocol.name} · ${config.address}:${config.port}", color = colors.textMuted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        LatencyText(config.latencyMs)
        Icon(
            if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "Favorite",
            modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onFavorite).padding(6.dp),
            tint = if (favorite) Color(0xFFFF6B6B) else colors.textMuted,
        )
        Box(Modifier.size(28.dp).clip(CircleShape).clickable(enabled = !pinging, onClick = onPing), contentAlignment = Alignment.Center) {
            if (pinging) CircularProgressIndicator(Modifier.size(14.dp), color = colors.accent, strokeWidth = 2.dp)
            else Icon(Icons.Default.Speed, contentDescription = "Ping", modifier = Modifier.size(16.dp), tint = colors.textSecondary)
        }
        trailing()
    }
}

/** Latency of a server: a dash while untested, a cross when the test failed (-1), else the milliseconds. */
@Composable
private fun LatencyText(latencyMs: Int?) {
    val colors = LocalAppColors.current
    val (text, color) = when {
        latencyMs == null -> "—" to colors.textMuted
        latencyMs < 0 -> "✕" to colors.error
        latencyMs < 300 -> "$latencyMs ms" to colors.success
        latencyMs < 800 -> "$latencyMs ms" to colors.warning
        else -> "$latencyMs ms" to colors.error
    }
    Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

/** Copies the server's Xray JSON: its own JSON config, else one built from its link. */
private fun copyConfigJson(config: VLESSConfig) {
    val json = config.rawJson ?: runCatching { ProxyService.buildProxy(config) }.getOrNull() ?: return
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(json), null)
}

/**
 * Header of a subscription card: logo, name and server count ([serverCount]), and buttons
 * to ping its servers ([onRefreshGroup]), refresh it and open its menu (edit: [onEdit], delete).
 * Tapping the header expands or collapses the card; [isActive] marks the subscription of the
 * selected server; [isLast] closes the card when no rows follow.
 */
@Composable
internal fun showSubscriptionHeader(
    subscription: Subscription,
    serverCount: Int,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onRefresh: () -> Unit,
    onDelete: () -> Unit,
    isActive: Boolean,
    isLast: Boolean,
    onEdit: () -> Unit,
    onRefreshGroup: () -> Unit,
) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    val menuOpen = remember { mutableStateOf(false) }
    val compact = LocalCompactLayout.current
    val shape = if (isLast) RoundedCornerShape(14.dp) else RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
    val logoUrl = subscription.premiumConfig?.logoUrl
    var logo by remember(logoUrl) { mutableStateOf<ImageBitmap?>(null) }
    if (logoUrl != null) LaunchedEffect(logoUrl) { logo = LoadImageBitmapAction(logoUrl)() }
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(colors.surface)
            .then(if (isActive) Modifier.border(1.dp, colors.accent.copy(alpha = 0.5f), shape) else Modifier)
            .clickable(onClick = onToggleExpanded)
            .padding(start = 14.dp, end = 8.dp, top = if (compact) 6.dp else 12.dp, bottom = if (compact) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        logo?.let { Image(it, contentDescription = null, modifier = Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))) }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    subscription.displayName, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                if (isActive) {
                    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(colors.accent.copy(alpha = 0.15f)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                        CompositionLocalProvider(LocalContentColor provides colors.accent, LocalTextStyle provides TextStyle(fontSize = 10.sp)) {
                            ActiveStatusText(true, strings)
                        }
                    }
                }
            }
            Text(strings.serverCount(serverCount), color = colors.textMuted, fontSize = 11.sp)
        }
        HeaderIcon(Icons.Default.Speed, "Ping", onRefreshGroup)
        HeaderIcon(Icons.Default.Refresh, strings.refresh, onRefresh)
        Box {
            HeaderIcon(Icons.Default.MoreVert, "Menu") { menuOpen.value = true }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                SubscriptionMenuContent(onEdit, onDelete, strings, menuOpen, colors)(this)
            }
        }
        Icon(
            if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = colors.textSecondary,
        )
    }
}

@Composable
private fun HeaderIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Icon(
        icon, contentDescription = description,
        modifier = Modifier.size(30.dp).clip(CircleShape).clickable(onClick = onClick).padding(7.dp),
        tint = LocalAppColors.current.textSecondary,
    )
}

/** The search field of the servers list; every edit goes to [onQueryChange]. */
@Composable
internal fun showSearchField(query: String, onQueryChange: (String) -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).background(colors.surface)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner -> Box { SearchBarPlaceholder(query, strings, colors)(inner) } },
        )
    }
}

/** Label of the favourite item of the short server menu. */
@Composable
internal fun ServerMenuFavoriteText(isFavorite: Boolean, strings: AppStrings) {
    ServerRowFavoriteText(isFavorite, strings)()
}

/** Icons of the short server menu. */
internal object ServerMenuIcons {
    val detailsIcon: @Composable () -> Unit = { Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp)) }
}

/** Icons of the subscription menu. */
internal object ServersScreenComposables {
    /** Leading icon of the edit item. */
    fun editIcon(): @Composable () -> Unit = { Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp)) }
}

/** Icon of the button that submits the add field and closes the dialog. */
@Composable
internal fun SubmitCheckIcon(colors: AppColors) {
    Icon(Icons.Default.Check, contentDescription = "Add", modifier = Modifier.size(18.dp), tint = colors.accent)
}

/** Loads a provider image: from the disk cache when it is there, else downloaded (null on failure). */
internal object ImageLoader {
    suspend fun load(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
        ImageCache.loadCachedImage(path) ?: ImageCache.downloadImage(path)
    }
}

/**
 * Body of the reorder dialog: the subscriptions in [reordered] order with up and down buttons,
 * then Cancel and Done. [subscriptions] keeps the order the dialog opened with; the caller enables
 * Done ([enabled]) once the two differ. Done hands the ids in the new order to [onConfirm].
 */
internal class ReorderDialogBody(
    private val colors: AppColors,
    private val enabled: Boolean,
    private val strings: AppStrings,
    private val subscriptions: SnapshotStateList<Subscription>,
    private val reordered: SnapshotStateList<Subscription>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<String>) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(20.dp)) {
            Text(strings.reorderTitle(), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(reordered, key = { _, it -> it.id }) { index, subscription ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.inputBackground)
                            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("${index + 1}", color = colors.textMuted, fontSize = 12.sp, modifier = Modifier.width(22.dp))
                        Text(
                            subscription.displayName, color = colors.textPrimary, fontSize = 14.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                        )
                        MoveButton(Icons.Default.KeyboardArrowUp, "Up", index > 0) { move(index, index - 1) }
                        MoveButton(Icons.Default.KeyboardArrowDown, "Down", index < reordered.lastIndex) { move(index, index + 1) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { ReorderDialogCancelText(strings, colors)(this) }
                TextButton(onClick = { onConfirm(reordered.map { it.id }) }, enabled = enabled) {
                    ReorderDialogConfirmText(strings, enabled, colors)(this)
                }
            }
        }
    }

    private fun move(from: Int, to: Int) {
        reordered.add(to, reordered.removeAt(from))
    }

    @Composable
    private fun MoveButton(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
        Icon(
            icon, contentDescription = description,
            modifier = Modifier.size(32.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onClick).padding(6.dp),
            tint = if (enabled) colors.textSecondary else colors.textMuted.copy(alpha = 0.3f),
        )
    }
}
