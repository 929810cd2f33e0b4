package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.Socks5CredentialsProvider
import llc.itdev.incy.service.VpnController

class VpnViewModel(
    private val tunnelService: Socks5CredentialsProvider
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later connect,
     * restart or ping.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val connectionState: StateFlow<ConnectionState> = VpnController.connectionState
    val session: StateFlow<Session?> = VpnController.session
    val uptime: StateFlow<Long> = VpnController.uptime
    val statusText: StateFlow<String> = VpnController.statusText
    val configs: StateFlow<List<VLESSConfig>> = configStore.configs

    private val _busy = MutableStateFlow(false)
    private val pendingMutex = Mutex()

    fun connect(config: VLESSConfig) {
        if (VpnController.isTransitioning()) return
        AppLogger.info("VpnVM", "connect() called: ${config.name} (${config.address})")
        // Called before launching, so the state change happens before the job starts.
        VpnController.beginConnecting()
        scope.launch { connectJob(config, this@VpnViewModel) }
    }

    fun restartTunnel(config: VLESSConfig) {
        if (VpnController.isTransitioning()) return
        scope.launch { restartJob(config, this@VpnViewModel) }
    }

    fun pingConfig(config: VLESSConfig) {
        scope.launch {
            val cacheKey = config.id
            // Clearing the cached ping first shows the entry as unmeasured while the probe runs.
            configStore.setPing(cacheKey, null)
            // The mutex makes the read-modify-write of the pending set atomic, so concurrent pings
            // of different configs don't drop each other's ids.
            pendingMutex.withLock { _pendingPingIds.value = _pendingPingIds.value + config.id }
            // Seconds to milliseconds, e.g. 5 becomes 5000.
            val timeoutMs = preferences.pingTimeoutSeconds().first() * 1000
            val pingUrl = preferences.pingUrl().first()
            val pingAddress = preferences.pingAddress().first()
            val ms = withContext(Dispatchers.IO) { pingProbe(config, timeoutMs, pingUrl, this@VpnViewModel, pingAddress) }
            // A null probe result is stored as -1, keeping it distinct from the cleared value.
            configStore.setPing(cacheKey, ms ?: -1)
            pendingMutex.withLock { _pendingPingIds.value = _pendingPingIds.value - config.id }
        }
    }

    fun pingAll() {
        // Checked only at call time.
        if (_busy.value) return
        scope.launch {
            val selected = selectedConfig.value
            val subscriptionId = selected?.subscriptionId
            // Ping the selected config's subscription group, else the selected config alone, else every config
            val list = if (subscriptionId != null) configs.value.filter { it.subscriptionId == subscriptionId }
            else if (selected != null) listOf(selected) else configs.value
            probeAllFor(list)
        }
    }
}
