package llc.itdev.incy.ping

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.PingResultStore
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.RemoteSubscriptionSource
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.CoreService
import llc.itdev.incy.service.Socks5CredentialsProvider
import llc.itdev.incy.service.VpnController

class VpnViewModel(
    private val configStore: PingResultStore,

    private val subscriptionRepository: RemoteSubscriptionSource,
    private val routingProfileStore: ProfileRepository,
    private val preferences: PreferencesManager,

    private val connectionService: CoreService,
    private val tunnelService: Socks5CredentialsProvider
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    val connectionState = VpnController.connectionState
    val trafficStats = VpnController.trafficStats
    val uptime = VpnController.connectedSince
    val activeNameFlow = VpnController.errorMessage

    /**
     * Lazily starts collecting on the first subscriber and never stops; until then the value is
     * the empty list.
     */
    val configs: StateFlow<List<VLESSConfig>> = configStore.configsFlow()
        .stateIn(scope, SharingStarted.Lazily, emptyList())

    val selectedConfig: StateFlow<VLESSConfig?> = configStore.selectedConfigFlow()
        .stateIn(scope, SharingStarted.Lazily, null)

    /**
     * transformLatest cancels a lookup still running when a newer selection arrives, so a stale
     * subscription is never emitted after a newer one.
     */
    val activeSubscription: StateFlow<Subscription?> = configStore.selectedConfigFlow()
        .transformLatest { config ->
            emit(config?.let { configStore.findConfig(it.uri)?.subscription })
        }.stateIn(scope, SharingStarted.Lazily, null)

    private val _selectedPackages = MutableStateFlow<Set<String>>(emptySet())
    val selectedPackages: StateFlow<Set<String>> = _selectedPackages.asStateFlow()

    private val mutex = Mutex()

    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    init {
        scope.launch {
            // While an import id is pending, the stored selection is not restored.
            if (preferences.pendingImportId().first() != null) return@launch
            preferences.selectedSubscriptionId().first()?.let { id ->
                // Re-select the stored config only if it still exists.
                if (configStore.findConfig(id) != null) configStore.selectConfig(id)
            }
        }
    }

    fun selectConfig(config: VLESSConfig) {
        scope.launch {
            configStore.selectConfig(config.id)
            // The selection is stored first; the tunnel restarts only when already connected.
            if (connectionState.value == ConnectionState.CONNECTED) {
                restartTunnel(config)
            }
        }
    }

    fun toggleConnection() {
        val config = selectedConfig.value
        when (connectionState.value) {
            // With no selected config, nothing happens.
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> config?.let { connect(it) }
            // Connecting or other in-between states are ignored, and a disconnect is skipped while
            // a transition is underway.
            ConnectionState.CONNECTED -> if (!VpnController.isTransitioning()) VpnController.disconnect()
            else -> {}
        }
    }

    companion object {
        /** Returns the short (8.3) form of a Windows path, or the path itself if that fails. */
        private fun sanitizeName(name: String): String {
            // A quote would end the quoted argument and let the rest run as commands.
            if (name.contains('"')) return name
            return try {
                val pb = ProcessBuilder(
                    "cmd", "/c",
                    "for %I in (\"$name\") do @echo %~sI"
                ).redirectErrorStream(true).start()
                val out = pb.inputStream.bufferedReader().readText().trim()
                // readText has already read to end of stream; this wait is bounded and its result
                // is not checked.
                pb.waitFor(3, TimeUnit.SECONDS)
                // Blank output or a leftover '%' means the expansion failed, so the original name
                // is returned.
                if (out.isNotBlank() && !out.contains("%")) out else name
            } catch (_: Exception) { name }
        }
    }
}
