/*
 * Keeps subscriptions in a local store and refreshes them from a remote source, swapping in fresh
 * servers in the config store and re-selecting the server that was active before. Every read goes
 * through applyConfig, which attaches a premium config cached for the subscription's host when the
 * stored entry has none. A refresh for one URL runs under its own mutex: it fetches, replaces the
 * servers, updates the stored metadata, writes settings to preferences, imports any routing
 * profile and finally notifies the listener. Every use of the optional dependencies goes through a
 * null check or safe call, so those steps are skipped when one is absent.
 */
package llc.itdev.incy.data.subscription

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.LocalSubscriptionStore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.PremiumCache
import llc.itdev.incy.data.premium.RemoteSubscriptionSource
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionInfo
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.CoreService

class SubscriptionRepository(
    private val localSource: LocalSubscriptionStore,
    private val remoteSource: RemoteSubscriptionSource,
    private val configStore: ConfigStore,
    private val profileRepository: ProfileRepository? = null,
    private val preferences: PreferencesManager? = null,
    private val geoDataSource: PremiumCache? = null,
    private val coreService: CoreService? = null
) {

    /**
     * Emits all stored subscriptions with cached premium configs applied; getSubscriptions,
     * deleteSubscription and refreshAll read from it.
     */
    private val subscriptionsFlow: Flow<List<Subscription>> = localSource
        .observeSubscriptions()
        .map { subscriptions ->
            subscriptions.map { applyConfig(it) }
        }

    private val configsFlow: Flow<List<Subscription>> = localSource
        .observeEnabledSubscriptions()
        .map { subscriptions ->
            subscriptions.map { applyConfig(it) }
        }

    /**
     * Receives verifySubscription after addSubscription stores a new entry and after each
     * successful refresh; null turns the notifications off.
     */
    private var listener: SubscriptionSync? = null
    fun setListener(listener: SubscriptionSync?) { this.listener = listener }

    /**
     * Each flag is stored whenever the response carries it, but its dependent values only when the
     * flag is true: vpnEnabled=false with a vpnServer present stores false and leaves the saved
     * server as it was, and a null flag writes nothing in its group.
     */
    private suspend fun persistSettings(info: SubscriptionInfo) {
        val prefs = preferences ?: return
        info.vpnEnabled?.let { vpnEnabled ->
            prefs.setVpnEnabled(vpnEnabled)
            if (vpnEnabled) {
                info.vpnServer?.let { prefs.setVpnServer(it) }
                info.vpnProfile?.let { prefs.setVpnProfile(it) }
                info.vpnRoute?.let { prefs.setVpnRoute(it) }
            }
        }
        info.autoConnect?.let { auto ->
            prefs.setAutoConnect(auto)
            if (auto) {
                info.dnsServer?.let { prefs.setDnsServer(it) }
                info.dnsMode?.let { prefs.setDnsMode(it) }
                info.bypassRules?.let { prefs.setBypassRules(it) }
            }
        }
    }

    fun getSubscriptions(): Flow<List<Subscription>> = subscriptionsFlow

    suspend fun addSubscription(url: String): Result<Subscription> {
        val (cleanUrl, hwid) = Subscription.splitFragment(url)
        if (localSource.existsByUrl(cleanUrl)) {
            return Result.failure(Exception("Subscription already exists"))
        }
        var subscription = Subscription(
            id = UUID.randomUUID().toString(),
            name = cleanUrl.substringAfterLast("/").take(30),
            url = cleanUrl,
            hwid = hwid,
            orderIndex = localSource.nextOrderIndex()
        )
        // Stored before the refresh, so when the refresh fails the entry stays saved while the
        // call still returns that failure.
        localSource.upsert(subscription)
        listener?.verifySubscription(subscription)
        // On success the result holds the subscription as first built, not the copy updated by the
        // refresh.
        return refreshSubscription(subscription.url).map { subscription }
    }

    // One lock per subscription so concurrent refreshes of the same entry don't interleave.
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    suspend fun refreshSubscription(url: String, autoSelect: Boolean = true): Result<Unit> {
        // Kotlin's getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent callers for
        // one URL end up sharing a single Mutex.
        val mutex = mutexes.getOrPut(url) { Mutex() }
        return mutex.withLock {
            try {
                val existing = localSource.findByUrl(url) ?: return Result.failure(Exception("Subscription not found"))

                // Captured before clearConfigs removes this URL's servers; it stays null when the
                // selected server belongs to another subscription.
                val activeIdentityBefore = configStore.selectedConfigFlow().first()
                    ?.takeIf { it.subscriptionUrl == url }

                val selectedId = preferences?.observeSelectedId()?.first()
                // An empty selected id is sent as none; a failed fetch returns before anything is
                // cleared, so the old servers survive.
                val result = remoteSource.fetch(existing, selectedId?.takeIf { it.isNotEmpty() }).getOrElse {
                    return Result.failure(it)
                }

                // Old servers are cleared before the new ones are saved, and sortIndex is
                // renumbered 0, 1, 2… in response order.
                configStore.clearConfigs(url)
                val configs = result.servers.mapIndexed { index, config -> config.copy(sortIndex = index) }
                configStore.saveConfigs(configs)

                // Re-select the previously active server, falling back to a looser match.
                if (activeIdentityBefore != null) {
                    // Exact identity first (address, port, protocol, uuid, flow); the fallback drops uuid
                    // and flow, so a server whose credentials changed stays selected. With no
                    // match, nothing is marked active.
                    val match = configs.firstOrNull {
                        it.address == activeIdentityBefore.address &&
                            it.port == activeIdentityBefore.port &&
                            it.protocol == activeIdentityBefore.protocol &&
                            it.uuid == activeIdentityBefore.uuid &&
                            it.flow == activeIdentityBefore.flow
                    }
                        ?: configs.firstOrNull {
                            it.address == activeIdentityBefore.address &&
                                it.port == activeIdentityBefore.port &&
                                it.protocol == activeIdentityBefore.protocol
                        }
                    // Selects by the id of the newly saved config, since the old config's id was
                    // removed with the old servers.
                    if (match != null) configStore.selectConfig(match.id)
                }

                val info = result.info
                // Absent response fields keep the stored values, but userInfo follows hasUserInfo,
                // so a response can replace it with null; lastUpdated and serversCount are always
                // overwritten.
                val updated = existing.copy(
                    profileName = info.profileName ?: existing.profileName,
                    lastUpdated = System.currentTimeMillis(),
                    updateInterval = info.intervalMillis ?: existing.updateInterval,
                    serversCount = configs.size,
                    userInfo = if (info.hasUserInfo) info.userInfo else existing.userInfo,
                    supportURL = info.supportUrl ?: existing.supportURL,
                    webPageURL = info.webPageUrl ?: existing.webPageURL,
                    announceURL = info.announceUrl ?: existing.announceURL,
                    announce = info.announce ?: existing.announce
                )
                localSource.upsert(updated)

                info.geoSource?.let { preferences?.setGeoSource(it) }
                persistSettings(info)

                // Any exception while importing the profile is logged and swallowed, so the
                // refresh still reports success; the geo download and the reload each have their
                // own try, so a failure there does not skip the steps after it.
                result.routingProfile?.let { profile ->
                    try {
                        AppLogger.info("SubRepo", "Routing profile found: '${profile.name}', sourceURL=${profile.sourceUrl ?: "none"}")
                        preferences?.setRoutingEnabled(true)
                        profileRepository?.importProfile(profile, autoSelect = autoSelect)
                        AppLogger.info("SubRepo", "Routing profile '${profile.name}' imported (autoSelect=$autoSelect)")
                        // Writes from `updated`, adding only routingProfileName to the copy
                        // already stored above.
                        saveSubscription(updated.copy(routingProfileName = profile.name))
                        if (profile.geoIpUrl.isNotBlank() || profile.geoSiteUrl.isNotBlank()) {
                            try {
                                profileRepository?.downloadGeoFiles(profile)
                            } catch (e: Exception) {
                                AppLogger.warn("SubRepo", "Geo download failed: ${e.message}")
                            }
                        }
                        if (profile.isAutoUpdate && profileRepository?.isGeoEnabled() == true) {
                            try {
                                coreService?.reset()
                                // The core reloads only when profileDir returns a directory; reset
                                // has already run either way.
                                profileRepository?.profileDir(profile)?.let { coreService?.reload(profile, assetDir = it) }
                                AppLogger.debug("SubRepo", "Geo files trimmed for profile: ${profile.name}")
                            } catch (e: Exception) {
                                AppLogger.warn("SubRepo", "Geo trim failed: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.error("SubRepo", "Routing profile import failed: ${e.message}")
                    }
                }
                if (result.routingProfile == null) {
                    AppLogger.debug("SubRepo", "No routing profile in subscription response")
                }

                // Re-read so the listener sees the stored entry, including any routingProfileName
                // written above.
                localSource.findByUrl(url)?.let { listener?.verifySubscription(it) }

                Result.success(Unit)
            } catch (e: Exception) {
                // Any exception from the steps above becomes a failed Result instead of
                // propagating to the caller.
                Result.failure(e)
            }
        }
    }

    /**
     * Clears the servers, deletes the entry and drops the premium config cached for its host;
     * nothing is removed from the cache when the URL was not stored.
     */
    suspend fun deleteSubscription(url: String) {
        val existing = localSource.findByUrl(url)
        configStore.clearConfigs(url)
        localSource.deleteByUrl(url)
        existing?.let {
            geoDataSource?.let { ds ->
                PremiumCache.extractHost(it.url)?.let { host ->
                    ds.removeConfig(host)
                }
            }
        }
        val prefs = preferences ?: return
        // Read after the deletion, so the removed subscription no longer counts; the premium flag
        // is cleared only when no remaining subscription reports active premium.
        val hasOther = subscriptionsFlow.first().any { it.premiumConfig?.isPremiumActive == true }
        if (!hasOther) {
            prefs.clearPremiumFlag()
        }
    }

    suspend fun saveSubscription(subscription: Subscription) {
        localSource.upsert(subscription)
    }

    /**
     * Refreshes enabled subscriptions one after another without auto-selecting imported routing
     * profiles; results keep the order of the list.
     */
    suspend fun refreshAll(): List<Result<Unit>> {
        val subscriptions = subscriptionsFlow.first().filter { it.isEnabled }
        return subscriptions.map { refreshSubscription(it.url, autoSelect = false) }
    }

    /**
     * Imports what was typed or pasted: http(s) lines are added as subscriptions, the other lines
     * are parsed as share links and stored as servers of no subscription.
     */
    suspend fun importLinks(links: List<String>): Result<Unit> {
        val (urls, shareLinks) = links.map { it.trim() }.filter { it.isNotEmpty() }
            .partition { it.startsWith("http://") || it.startsWith("https://") }
        val servers = remoteSource.buildServers(shareLinks, null)
        // Fails only when there are neither subscription URLs nor any parsed servers.
        if (urls.isEmpty() && servers.isEmpty()) return Result.failure(Exception("No valid links"))
        configStore.saveConfigs(servers)
        // Every URL is tried even after one fails; parsed servers are already saved, and only the
        // first failure is returned.
        val failures = urls.mapNotNull { addSubscription(it).exceptionOrNull() }
        return if (failures.isEmpty()) Result.success(Unit) else Result.failure(failures.first())
    }

    /**
     * Each URL gets its position in the list as orderIndex; subscriptions left out keep their old
     * index.
     */
    suspend fun saveSortOrder(urls: List<String>) {
        for ((index, url) in urls.withIndex()) {
            localSource.updateOrderIndex(url, index)
        }
    }

    /**
     * A premium config already on the stored subscription wins; otherwise the one cached for its
     * host is used, and the subscription is returned unchanged when there is none.
     */
    private fun applyConfig(subscription: Subscription): Subscription {
        if (subscription.premiumConfig != null) return subscription
        val ds = geoDataSource ?: return subscription
        val host = PremiumCache.extractHost(subscription.url) ?: return subscription
        val config = ds.getCachedConfig(host) ?: return subscription
        return subscription.copy(premiumConfig = config)
    }
}
