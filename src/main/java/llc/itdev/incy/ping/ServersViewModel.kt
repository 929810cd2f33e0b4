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
import llc.itdev.incy.data.subscription.ConfigRepository
import llc.itdev.incy.data.subscription.RemoteSubscriptionSource
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.ProxyService

@OptIn(FlowPreview::class)
class ServersViewModel(
    private val configRepository: ConfigRepository,
    private val subscriptionRepository: RemoteSubscriptionSource,
    private val preferences: PreferencesManager,
) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val searchQueryFlow = MutableStateFlow("")
    val searchQuery = searchQueryFlow.asStateFlow()

    private val sortOrderFlow = preferences.observeSortOrder()
        .stateIn(scope, SharingStarted.Eagerly, "none")

    private val sortKeyFlow = preferences.observeSortKey()
        .stateIn(scope, SharingStarted.Lazily, "time")

    private val pingCountFlow = preferences.observePingCount()
        .stateIn(scope, SharingStarted.Lazily, 5)

    val favoriteIds = preferences.observeFavoriteIds()
        .stateIn(scope, SharingStarted.Lazily, emptySet())

    /**
     * Filtering waits until typing has paused for 300 ms, while searchQuery still reflects each
     * keystroke right away.
     */
    private val debouncedSearchFlow = searchQueryFlow
        .debounce(300)
        .stateIn(scope, SharingStarted.Eagerly, "")

    val configs = combine(configRepository.observeConfigs(), sortOrderFlow, debouncedSearchFlow) { cfgs, order, query ->
        val base = if (query.isBlank()) cfgs
        else cfgs.filter { c ->
            val q = query.lowercase()
            c.name.lowercase().contains(q) ||
            c.address.lowercase().contains(q) ||
            c.id.lowercase().contains(q)
        }
        // Untested configs (null latency) map to Int.MAX_VALUE, so they sort last in ascending
        // order and first in descending order.
        when (order) {
            "latency_asc" -> base.sortedBy { it.latencyMs ?: Int.MAX_VALUE }
            "latency_desc" -> base.sortedByDescending { it.latencyMs ?: Int.MAX_VALUE }
            else -> base
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyList())

    val subscriptions = subscriptionRepository.observeSubscriptions()
        .stateIn(scope, SharingStarted.Lazily, emptyList())

    val selectedConfig = configRepository.observeSelectedConfig()
        .stateIn(scope, SharingStarted.Lazily, null)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _busyConfigIds = MutableStateFlow<Set<String>>(emptySet())
    val busyConfigIds = _busyConfigIds.asStateFlow()

    private val mutex = Mutex()

    private val _refreshingSubscriptionId = MutableStateFlow<String?>(null)
    val refreshingSubscriptionId = _refreshingSubscriptionId.asStateFlow()

    fun setSearchQuery(query: String) {
        searchQueryFlow.value = query
    }

    fun toggleFavorite(config: VLESSConfig) {
        scope.launch {
            val current = favoriteIds.value
            // Toggles membership using favoriteKey rather than id; the set is read from the state
            // flow, so two quick toggles may both see the same starting set.
            val updated = if (config.favoriteKey in current) current - config.favoriteKey else current + config.favoriteKey
            preferences.saveFavoriteIds(updated)
        }
    }

    fun deleteConfig(config: VLESSConfig) {
        scope.launch {
            configRepository.delete(config.id)
        }
    }

    fun refreshSubscription(subscription: Subscription) {
        // Only one subscription refresh may run at a time; a call made while any refresh is in
        // progress is dropped, not queued.
        if (_refreshingSubscriptionId.value != null) return
        scope.launch {
            _refreshingSubscriptionId.value = subscription.id
            try {
                subscriptionRepository.refresh(subscription.id)
                val autoRefresh = preferences.observeAutoRefresh().first()
                if (autoRefresh) {
                    // A short pause before pinging the group, then refreshGroup filters
                    // configs.value, which may not yet hold the refreshed list.
                    delay(500)
                    refreshGroup(subscription.id)
                }
            } catch (e: Exception) {
                System.err.println("[ServersVM] Subscription refresh failed: ${e.message}")
                e.printStackTrace()
            }
            // This runs after both success and a caught exception, so the refreshing marker is
            // cleared either way; only cancellation would skip it.
            _refreshingSubscriptionId.value = null
        }
    }

    fun deleteSubscription(subscription: Subscription) {
        scope.launch {
            subscriptionRepository.deleteById(subscription.id)
        }
    }

    fun saveSubscription(subscription: Subscription) {
        scope.launch {
            try {
                subscriptionRepository.save(subscription)
            } catch (_: Exception) {}
        }
    }

    fun importSubscriptions(yaml: List<String>) {
        scope.launch {
            try {
                subscriptionRepository.importLinks(yaml)
            } catch (_: Exception) {}
        }
    }

    fun pingConfig(config: VLESSConfig) {
        scope.launch {
            // Adding and removing ids in busyConfigIds is a read-modify-write of a set, so it is
            // done under the mutex to keep concurrent pings from overwriting each other's changes.
            mutex.withLock {
                _busyConfigIds.value = _busyConfigIds.value + config.id
            }
            // The ping count preference is used as the timeout in seconds: a count of 5 gives 5 *
            // 1000 = 5000 ms.
            val timeout = preferences.observePingCount().first() * 1000
            val testUrl = preferences.observePingTag().first()
            val mode = preferences.observePingMode().first()
            val latency = withContext(Dispatchers.IO) {
                ProxyService.testConfigEnhanced(
                    config = config,
                    timeoutMs = timeout,
                    testUrl = testUrl,
                    mode = mode,
                    proxyLink = lookupProxyValue(config, mode)
                )
            }

            // A failed or timed-out test is stored as -1 rather than null, so it sorts as a real
            // value (below every other latency) instead of with the untested Int.MAX_VALUE
            // entries.
            configRepository.updatePing(config.id, latency ?: -1)
            mutex.withLock {
                _busyConfigIds.value = _busyConfigIds.value - config.id
            }
        }
    }

    fun refreshAllSubscriptions() {
        // Refreshing all and refreshing one group share isLoading, so while either is loading a
        // second request of either kind is ignored.
        if (_isLoading.value) return
        scope.launch {
            _isLoading.value = true
            // Reads the current filtered and sorted list, so only configs matching the active
            // search are pinged.
            val cfgs = configs.value
            if (cfgs.isEmpty()) {
                _isLoading.value = false
                return@launch
            }
            importSubscriptionsIo(cfgs)
            _isLoading.value = false
        }
    }

    fun refreshGroup(groupId: String) {
        if (_isLoading.value) return
        scope.launch {
            _isLoading.value = true
            val cfgs = configs.value.filter { it.group == groupId }
            if (cfgs.isEmpty()) {
                _isLoading.value = false
                return@launch
            }
            importSubscriptionsIo(cfgs)
            _isLoading.value = false
        }
    }

    fun renameConfig(config: VLESSConfig, newName: String) {
        scope.launch {
            configRepository.rename(config.id, newName)
        }
    }

    fun copyConfigLink(config: VLESSConfig) {
        val sel = StringSelection(config.link)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(sel, null)
    }

    // Only the proxy_* ping modes need a proxy link; failures yield null.
    private fun lookupProxyValue(config: VLESSConfig, format: String): String? {
        // Any other mode gets no proxy link; a parse or build failure also yields null instead of
        // aborting the ping.
        val formats = listOf("proxy_get", "proxy_head")
        if (format !in formats) return null
        return try {
            val raw = config.proxy
            if (raw != null) ProxyService.parseProxy(raw)
            else ProxyService.buildProxy(config)
        } catch (_: Exception) { null }
    }

    private suspend fun importSubscriptionsIo(cfgs: List<VLESSConfig>) = withContext(Dispatchers.IO) {
        // Each pingConfig call only launches a coroutine on scope and returns, so this finishes
        // before any ping completes and callers clear isLoading while pings are still running.
        cfgs.forEach { c -> pingConfig(c) }
    }
}
