package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import llc.itdev.incy.awaitSelectedConfig
import llc.itdev.incy.data.premium.RemoteSubscriptionSource.Companion.decodeBase64
import llc.itdev.incy.data.premium.RemoteSubscriptionSource.Companion.pct
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.VpnViewModel

/**
 * Carries out incy:// links (from the command line, the OS and second instances). Requests for the
 * window are published on [showRequests] and [exitRequests]; a routing profile to confirm on
 * [pendingProfile]. Unknown or malformed links are logged and ignored.
 */
class DeepLinkHandler(
    private val vpnViewModel: VpnViewModel,
    private val subscriptions: SubscriptionRepository,
    private val profiles: ProfileRepository,
) {
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, so later links can
     * still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Profiles that carry fields RoutingProfile lacks still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The spare buffer slot lets tryEmit succeed without suspending. With no replay, a show
     * request made while nothing collects is lost.
     */
    private val _showRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val showRequests: SharedFlow<Unit> = _showRequests.asSharedFlow()

    // Replayed, so a quit asked for before the window collects still takes effect.
    private val _exitRequests = MutableSharedFlow<Unit>(replay = 1)
    val exitRequests: SharedFlow<Unit> = _exitRequests.asSharedFlow()

    /**
     * Holds the profile offered by a routing add link. A second offer replaces the first.
     */
    private val _pendingProfile = MutableStateFlow<RoutingProfile?>(null)
    val pendingProfile: StateFlow<RoutingProfile?> = _pendingProfile.asStateFlow()

    fun clearPendingProfile() {
        _pendingProfile.value = null
    }

    /**
     * Open, disconnect and close run on the caller's thread. The other actions are launched on the
     * scope, and handle returns at once.
     */
    fun handle(url: String) {
        val link = url.trim()
        if (!link.startsWith(PREFIX, ignoreCase = true)) {
            AppLogger.warn(TAG, "Refused link: $link")
            return
        }
        val path = link.substring(PREFIX.length)
        // For example, "Import/abc?x" gives the action "import" and the payload "abc?x"; the query
        // stays part of the payload.
        val action = path.substringBefore('/').substringBefore('?').lowercase()
        // A path with no slash gives an empty payload, which import, add and routing all refuse.
        val payload = path.substringAfter('/', "")
        when {
            action == "connect" -> launch { connectSelected() }
            action == "open" -> _showRequests.tryEmit(Unit)
            action == "disconnect" -> VpnController.disconnect()
            action == "close" -> {
                VpnController.disconnect()
                // Disconnect is requested first, then the quit. The replayed quit also reaches
                // collectors that subscribe later.
                _exitRequests.tryEmit(Unit)
            }
            action == "toggle" -> launch {
                // The wait's result is not checked, so after the 3000 ms timeout the toggle still
                // runs.
                awaitSelected()
                vpnViewModel.toggleConnection()
            }
            action == "import" && payload.isNotEmpty() -> launch { importLinks(payload) }
            action == "add" && payload.isNotEmpty() -> launch { add(payload) }
            // For example, "routing/add/<payload>" only offers the profile, while
            // "routing/onadd/<payload>" imports it.
            action == "routing" && payload.startsWith("add/") ->
                launch { decodeProfile(payload.removePrefix("add/"))?.let { offerProfile(it) } }
            action == "routing" && payload.startsWith("onadd/") ->
                launch { decodeProfile(payload.removePrefix("onadd/"))?.let { addProfile(it) } }
            else -> AppLogger.warn(TAG, "Refused link: $link")
        }
    }

    // A failing link is logged; nothing else happens.
    private fun launch(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                AppLogger.warn(TAG, "Link failed: ${e.message}")
            }
        }
    }

    // The selection is read from storage after start, so a link given at launch may find it still null.
    private suspend fun awaitSelected() = withTimeoutOrNull(3000) { awaitSelectedConfig(vpnViewModel) }

    private suspend fun connectSelected() {
        // If nothing is selected within 3000 ms, only a warning is logged.
        val config = awaitSelected() ?: run {
            AppLogger.warn(TAG, "connect: no server selected")
            return
        }
        val state = VpnController.connectionState.value
        // A link that arrives while connecting or already connected does nothing.
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.ERROR) {
            vpnViewModel.connect(config)
        }
    }

    private suspend fun importLinks(payload: String) {
        // The payload is percent-decoded, then base64-decoded into newline-separated links, and
        // blank lines are dropped. A failed decode gives null, which ends at the same warning as
        // an empty list.
        val links = decodeBase64(pct(payload))?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (links.isNullOrEmpty()) {
            AppLogger.warn(TAG, "import: payload is not base64 text with links")
            return
        }
        // Only a failure is logged; a success is silent.
        subscriptions.importLinks(links).onFailure { AppLogger.warn(TAG, "import: ${it.message}") }
    }

    // A subscription URL, or the share link of one server.
    private suspend fun add(payload: String) {
        val target = if (payload.contains("://")) payload else pct(payload)
        // The scheme is the text before "://", lowercased. A target with no "://" gives an empty
        // scheme, which fails both checks.
        val scheme = target.substringBefore("://", "").lowercase()
        when {
            scheme == "http" || scheme == "https" -> subscriptions.addSubscription(target)
                .onFailure { AppLogger.warn(TAG, "add: ${it.message}") }
            // A non-null result means the scheme names a known proxy protocol.
            ProxyProtocol.fromScheme(scheme) != null -> subscriptions.importLinks(listOf(target))
                .onFailure { AppLogger.warn(TAG, "add: ${it.message}") }
            else -> AppLogger.warn(TAG, "add: not a subscription or server link")
        }
    }

    private fun offerProfile(profile: RoutingProfile) {
        // The profile is set before the show request, so the window already finds it when it
        // opens.
        _pendingProfile.value = profile
        _showRequests.tryEmit(Unit)
    }

    private suspend fun addProfile(profile: RoutingProfile) {
        profiles.importProfile(profile, autoSelect = true)
        AppLogger.info(TAG, "Routing profile '${profile.name}' added and selected")
    }

    private fun decodeProfile(payload: String): RoutingProfile? {
        // Any exception from base64 or JSON decoding becomes null. A decoded profile with a blank
        // name is refused too, with the same warning.
        val profile = try {
            decodeBase64(pct(payload))?.let { json.decodeFromString(RoutingProfile.serializer(), it) }
        } catch (_: Exception) {
            null
        }
        if (profile == null || profile.name.isBlank()) AppLogger.warn(TAG, "routing: payload is not a base64 routing profile")
        return profile?.takeIf { it.name.isNotBlank() }
    }

    private companion object {
        const val TAG = "DeepLink"
        const val PREFIX = "incy://"
    }
}
