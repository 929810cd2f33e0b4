package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.PingResultStore
import llc.itdev.incy.data.subscription.RemoteSubscriptionSource
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.XrayConfigBuilder
import llc.itdev.incy.util.PingRunner

class VpnViewModel(
    private val configStore: PingResultStore,
    private val subscriptionRepository: RemoteSubscriptionSource,
    private val preferences: PreferencesManager,
    private val scope: CoroutineScope
) {

    companion object {
        /**
         * Only the proxy methods need a proxy config; every other method gets null.
         */
        private fun resolveProxyAddress(config: VLESSConfig, pingMethod: String): String? {
            if (pingMethod !in listOf("proxy_get", "proxy_head")) return null
            return try {
                // A stored raw config takes precedence over rebuilding one from the parsed fields.
                if (config.rawConfig != null) {
                    XrayConfigBuilder.buildSingleProxyConfig(config.rawConfig!!)
                } else {
                    XrayConfigBuilder.buildConfig(config)
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    private val _busy = MutableStateFlow(false)

    private val _pendingIds = MutableStateFlow<Set<String>>(emptySet())
    private val mutex = Mutex()
    
    private val _isRefreshingSubscriptions = MutableStateFlow(false)

    /**
     * Pings the given configs. Configs rejected by PingRunner are stored as failed (-1),
     * the others are stored as pending and probed on the IO dispatcher while their ids
     * are kept in the pending set.
     */
    private suspend fun probeAll(configs: List<VLESSConfig>) {
        if (configs.isEmpty()) return

        _busy.value = true

        val (proxyConfigs, directConfigs) = configs.partition { PingRunner.usesProxy(it.linkCanonical) }

        // Configs to probe start without a result; skipped ones are recorded as failed.
        val pendingMap = directConfigs.map { it.id to null as Int? } +
            proxyConfigs.map { it.id to -1 }
        // Saved before any probe starts, so every config has a stored state before the first
        // recordPing call.
        configStore.savePending(pendingMap)

        // With nothing left to probe, busy is reset here and the pending set is never touched.
        if (directConfigs.isEmpty()) {
            _busy.value = false
            return
        }

        mutex.withLock {
            _pendingIds.value = directConfigs.map { it.id }.toSet()
        }

        // The stored timeout is in seconds; for example 5 becomes 5000 ms.
        val timeoutMs = preferences.getPingTimeout().first() * 1000
        val pingMethod = preferences.getPingMethod().first()
        val pingUrl = preferences.getPingUrl().first()

        // Proxy-based methods run with fewer parallel workers.
        val concurrency = if (pingMethod in listOf("proxy_get", "proxy_head")) 8 else 10

        withContext(Dispatchers.IO) {
            com.xray.ping.PingCheck.checkVlessPingable(
                configs = directConfigs,
                backend = pingMethod,
                maxWorkers = concurrency,
                timeoutMs = timeoutMs,
                pingUrl = pingUrl,
                configForProxy = { config -> resolveProxyAddress(config, pingMethod) },
                onResult = { id, ms ->
                    configStore.recordPing(id, ms)
                    scope.launch(Dispatchers.IO) { mutex.withLock { _pendingIds.update { it - id } } }
                },
                onError = { id, _ ->
                    scope.launch(Dispatchers.IO) { mutex.withLock { _pendingIds.update { it - id } } }
                }
            )

            // Clears any ids the backend reported through neither callback, so the pending set is
            // empty once the run returns.
            _pendingIds.value = emptySet()
        }

        _busy.value = false
    }

    /**
     * Refreshes the subscription of the selected config, or all subscriptions when the
     * selected config has no source URL, then pings all configs if ping-on-connect is enabled.
     * Does nothing while a refresh is already running.
     */
    fun probeSelected() {
        if (_isRefreshingSubscriptions.value) return

        scope.launch {
            _isRefreshingSubscriptions.value = true
            try {
                val sourceUrl = selectedConfig.value?.sourceUrl
                if (sourceUrl != null) {
                    subscriptionRepository.refreshSubscription(sourceUrl)
                } else {
                    subscriptionRepository.refreshAll()
                }

                if (preferences.getPingOnConnect().first()) {
                    pingAll()
                }
            } catch (_: Exception) {
                // Errors are ignored; the refresh flag is reset below.
            }
            _isRefreshingSubscriptions.value = false
        }
    }
}
