/*
 * Backs the servers screen by turning config-store, subscription and preference flows into
 * StateFlows that live in one Main-dispatcher scope, and each action method launches a coroutine
 * in that scope. The visible config list combines the stored configs, the saved sort order and the
 * search query debounced by 300 ms, so a typed query applies only once typing pauses. Pings run on
 * the IO dispatcher and store their results through configStore.setPing. Single pings show
 * progress through busyConfigIds, and bulk pings show it through isLoading. PingConfigAction and
 * TestConfigsAction receive this object itself, which is how they reach preferences, busyMutex and
 * mutableBusyConfigIds.
 */
package llc.itdev.incy.ping

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ui.notice.ErrorNotifier

/**
 * The FlowPreview opt-in covers the debounce applied to the search query.
 */
@OptIn(FlowPreview::class)
class ServersViewModel(
    internal val configStore: ConfigStore,
    private val subscriptionRepository: SubscriptionRepository,
    internal val preferences: PreferencesManager,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or the other
     * coroutines launched in it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val searchQueryFlow = MutableStateFlow("")
    val searchQuery = searchQueryFlow.asStateFlow()

    /**
     * Eagerly starts collecting at construction, and the initial "none" matches neither latency
     * order, so the list starts unsorted.
     */
    private val sortOrderFlow = preferences.observeSortOrder()
        .stateIn(scope, SharingStarted.Eagerly, "none")

    private val sortKeyFlow = preferences.observeSortKey()
        .stateIn(scope, SharingStarted.Lazily, "time")

    private val pingTimeoutFlow = preferences.pingTimeoutSeconds()
        .stateIn(scope, SharingStarted.Lazily, 5)

    /**
     * Lazily means this stays an empty set until something first collects it.
     */
    val favoriteIds = preferences.observeFavoriteIds()
        .stateIn(scope, SharingStarted.Lazily, emptySet())

    /**
     * Typing "a", "ab", "abc" less than 300 ms apart emits only "abc", 300 ms after the last
     * keystroke.
     */
    private val debouncedSearchFlow = searchQueryFlow
        .debounce(300)
        .stateIn(scope, SharingStarted.Eagerly, "")

    val configs = combine(configStore.configsFlow(), sortOrderFlow, debouncedSearchFlow) { cfgs, order, query ->
        // No group is chosen on the servers screen, so only the keyword narrows the list.
        val base = FilterConfigsAction()(cfgs, query, "")
        // A config with no latency counts as Int.MAX_VALUE, so latencies 120, null, 40 sort to 40,
        // 120, null ascending and null, 120, 40 descending; the sorts are stable, so ties keep
        // filter order.
        when (order) {
            "latency_asc" -> base.sortedBy { it.latencyMs ?: Int.MAX_VALUE }
            "latency_desc" -> base.sortedByDescending { it.latencyMs ?: Int.MAX_VALUE }
            else -> base
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyList())

    val subscriptions = subscriptionRepository.getSubscriptions()
        .stateIn(scope, SharingStarted.Lazily, emptyList())

    val selectedConfig = configStore.selectedConfigFlow()
        .stateIn(scope, SharingStarted.Lazily, null)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Holds the ids of configs with a ping in flight; pingConfig changes it only under busyMutex,
     * so two overlapping add/remove steps cannot drop each other's id.
     */
    internal val mutableBusyConfigIds = MutableStateFlow<Set<String>>(emptySet())
    val busyConfigIds = mutableBusyConfigIds.asStateFlow()

    internal val busyMutex = Mutex()

    private val favoriteMutex = Mutex()

    /**
     * Non-null only while a refresh runs, and it names the subscription being refreshed.
     */
    private val _refreshingSubscriptionId = MutableStateFlow<String?>(null)
    val refreshingSubscriptionId = _refreshingSubscriptionId.asStateFlow()

    fun setSearchQuery(query: String) {
        searchQueryFlow.value = query
    }

    fun toggleFavorite(config: VLESSConfig) {
        scope.launch {
            favoriteMutex.withLock {
                val current = preferences.observeFavoriteIds().first()
                // Toggles membership using key rather than id; the stored set is read and
                // saved under the lock, so a quick second toggle starts from the first one's
                // result.
                val updated = if (config.key in current) current - config.key else current + config.key
                preferences.saveFavoriteIds(updated)
            }
        }
    }

    fun deleteConfig(config: VLESSConfig) {
        scope.launch {
            configStore.delete(config.id)
        }
    }

    fun refreshSubscription(subscription: Subscription) {
        // This check and the next assignment run on the caller's thread before launching, so a
        // second refresh is dropped while any refresh is running, even one for a different
        // subscription.
        if (_refreshingSubscriptionId.value != null) return
        _refreshingSubscriptionId.value = subscription.id
        scope.launch {
            try {
                subscriptionRepository.refreshSubscription(subscription.url)
                val autoRefresh = preferences.observeAutoRefresh().first()
                if (autoRefresh) {
                    // A short pause before pinging the group, then pingGroup filters
                    // configs.value, which may not yet hold the refreshed list.
                    delay(500)
                    // If a bulk ping is already running, pingGroup returns at once and this group
                    // is not pinged.
                    pingGroup(subscription.id)
                }
            } catch (e: Exception) {
                // A refresh failure is only logged; unlike save and import, it is not passed to
                // ErrorNotifier.
                System.err.println("[ServersVM] Subscription refresh failed: ${e.message}")
                e.printStackTrace()
            }
            // This is placed after the try/catch, so it clears the flag after a success or after a
            // caught failure.
            _refreshingSubscriptionId.value = null
        }
    }

    fun deleteSubscription(subscription: Subscription) {
        scope.launch {
            subscriptionRepository.deleteSubscription(subscription.url)
        }
    }

    fun saveSubscription(subscription: Subscription) {
        scope.launch {
            try {
                subscriptionRepository.saveSubscription(subscription)
            } catch (e: Exception) { ErrorNotifier.error(e.message ?: "Save failed") }
        }
    }

    /** Stores the subscriptions' order: [urls] from first to last. */
    fun saveSortOrder(urls: List<String>) {
        scope.launch { subscriptionRepository.saveSortOrder(urls) }
    }

    fun importSubscriptions(links: List<String>) {
        scope.launch {
            try {
                // getOrThrow turns a failed Result into an exception, so it reaches the same catch
                // as a thrown one.
                subscriptionRepository.importLinks(links).getOrThrow()
            } catch (e: Exception) { ErrorNotifier.error(e.message ?: "Import failed") }
        }
    }

    fun pingConfig(config: VLESSConfig) {
        scope.launch {
            busyMutex.withLock {
                // The id is marked busy before the preferences are read, and the finally block
                // removes it even if the ping throws.
                mutableBusyConfigIds.value = mutableBusyConfigIds.value + config.id
            }
            try {
                // The ping timeout is stored in seconds: 5 gives 5 * 1000 = 5000 ms.
                val timeout = preferences.pingTimeoutSeconds().first() * 1000
                val testUrl = preferences.pingUrl().first()
                val mode = preferences.getPingMethod().first()
                val latency = withContext(Dispatchers.IO) {
                    PingConfigAction(config, timeout, mode, this@ServersViewModel, testUrl)()
                }

                // A null latency is stored as -1.
                configStore.setPing(config.id, latency ?: -1)
            } finally {
                busyMutex.withLock {
                    mutableBusyConfigIds.value = mutableBusyConfigIds.value - config.id
                }
            }
        }
    }

    fun pingAllConfigs() {
        // Pinging all and pinging one group share isLoading, so while either is loading a
        // second request of either kind is ignored.
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            // This takes a snapshot of the searched and sorted list, so only configs matching the
            // current query are pinged; if nothing has collected configs yet, it is still empty
            // and the flag is cleared at once.
            val cfgs = configs.value
            if (cfgs.isEmpty()) {
                _isLoading.value = false
                return@launch
            }
            try { pingConfigs(cfgs) } finally { _isLoading.value = false }
        }
    }

    fun pingGroup(groupId: String) {
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            // The group filter works on the same searched list, so configs hidden by the query are
            // skipped.
            val cfgs = configs.value.filter { it.subscriptionId == groupId }
            if (cfgs.isEmpty()) {
                _isLoading.value = false
                return@launch
            }
            try { pingConfigs(cfgs) } finally { _isLoading.value = false }
        }
    }

    fun renameConfig(config: VLESSConfig, newName: String) {
        scope.launch {
            configStore.rename(config.id, newName)
        }
    }

    fun copyConfigLink(config: VLESSConfig) {
        // This runs on the caller's thread, and the clipboard gets no owner to notify when the
        // contents are replaced.
        val sel = StringSelection(config.link)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(sel, null)
    }

    // Only the proxy_* ping modes need a proxy link; failures yield null. The home screen's
    // pings build it the same way.
    internal fun proxyProbeConfig(config: VLESSConfig, method: String): String? =
        VpnViewModel.proxyProbeConfig(config, method)

    /**
     * TestConfigsAction receives the IO coroutine scope and this object.
     */
    private suspend fun pingConfigs(cfgs: List<VLESSConfig>) = withContext(Dispatchers.IO) {
        // Pings every config and stores each latency; isLoading is cleared once all have finished.
        TestConfigsAction(this@ServersViewModel, cfgs)(this)
    }
}
