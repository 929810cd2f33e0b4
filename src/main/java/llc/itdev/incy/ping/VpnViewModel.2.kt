package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.Socks5CredentialsProvider

class VpnViewModel(
    private val routingProfileStore: ProfileRepository,
    private val preferences: PreferencesManager,
    private val tunnelService: Socks5CredentialsProvider
) {
    private val scope = CoroutineScope(Dispatchers.Default)
    val connectionState: StateFlow<ConnectionState> = tunnelService.connectionState
    val connectionState2: StateFlow<Session> = tunnelService.sessionState
    val uptime: StateFlow<Long> = tunnelService.uptime
    val statusText: StateFlow<String> = tunnelService.statusText

    /**
     * WhileSubscribed(5000) keeps the upstream collected for 5 s after the last subscriber leaves.
     * The initial value is exposed until the first emission.
     */
    val configs: StateFlow<List<VLESSConfig>> =
        routingProfileStore.allConfigsFlow()
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Active subscription. */
    val activeSubscription: StateFlow<Subscription?> =
        routingProfileStore.activeSubscriptionFlow()
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), null)

    val connected: StateFlow<Boolean> =
        tunnelService.isRunning
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), false)
    val excludedPackages: StateFlow<Set<String>> =
        preferences.excludedPackages
            .map { it.toSet() }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptySet())
    private val mutex = Mutex()
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /**
     * Assembles VpnSettings from current preferences and platform state, suspending on every
     * preference read.
     */
    private suspend fun buildStatusSnapshot(): VpnSettings {
        var logFilePath = AppPaths.xrayLogFile.absolutePath
        // On Windows, rebuild the log path from the sanitized parent directory.
        if (OsDetector.isWindows()) {
            val parentFile = AppPaths.xrayLogFile.parentFile
            // Creates the log directory before its path is handed on. The result of mkdirs is
            // ignored, so an existing directory is not treated as an error.
            parentFile?.mkdirs()
            val parentPath = parentFile?.absolutePath ?: ""
            val safeParent = sanitizeName(parentPath)
            if (safeParent.isNotBlank()) {
                // Keeps the unsanitized absolute path when the sanitized parent is blank, which
                // includes the case where the log file has no parent. The backslash join is used
                // only on Windows.
                logFilePath = "$safeParent\\${AppPaths.xrayLogFile.name}"
            }
        }

        val routingEnabled = routingProfileStore.isRoutingEnabled()
        val activeInterface = OsDetector.getActiveInterface()
        if (OsDetector.isWindows() || OsDetector.isMac()) {
            // The log line is written only on Windows and macOS. A null interface is passed
            // through to outboundInterface unchanged.
            System.err.println("[VpnVM] outboundInterface=${activeInterface ?: "NULL (routing loop risk!)"}")
        }

        // TUN mode only applies on Linux.
        val connectModeStr = preferences.connectMode.first()
        // Both the stored mode and Linux are required, so TUN selected on Windows or macOS yields
        // false.
        val isTunMode = ConnectMode.fromValue(connectModeStr) == ConnectMode.TUN && OsDetector.isLinux()

        // Credentials are only fetched when socks5BlockUdp is set.
        val socks5BlockUdpVal = preferences.socks5BlockUdp.first()
      val socks5AuthEnabledVal = preferences.socks5AuthEnabled.first()
      // When socks5BlockUdp is false, socks5Username and socks5Password are both null.
      // socks5AuthEnabled does not affect this.
      val socks5Creds = if (!socks5BlockUdpVal) null
                          else tunnelService.getOrCreateCredentials()

        // Each preference is read once with first(), one after another. A preference changed while
        // this runs can mix old and new values in one snapshot.
        return VpnSettings(
            useMux = preferences.useMux.first(),
            muxConcurrency = preferences.muxConcurrency.first(),
            muxXudpConcurrency = preferences.muxXudpConcurrency.first(),
            muxXudpProxyUDP443 = preferences.muxXudpProxyUDP443.first(),
            useFragmentation = preferences.useFragmentation.first(),
            fragmentPackets = preferences.fragmentPackets.first(),
            fragmentLength = preferences.fragmentLength.first(),
            fragmentInterval = preferences.fragmentInterval.first(),
            useNoises = preferences.useNoises.first(),
            noiseType = preferences.noiseType.first(),
            noisePacket = preferences.noisePacket.first(),
            noiseDelay = preferences.noiseDelay.first(),
            preferredIPType = preferences.preferredIPType.first(),
            enableSniffing = preferences.enableSniffing.first(),
            connectionIdleTimeout = preferences.connectionIdleTimeout.first(),
            tcpMaxConnections = preferences.tcpMaxConnections.first(),
            udpMaxConnections = preferences.udpMaxConnections.first(),
            remoteDNS = preferences.remoteDNS.first(),
            domesticDNS = preferences.domesticDNS.first(),
            enableFakeDNS = preferences.enableFakeDNS.first(),
            logLevel = preferences.logLevel.first(),
            exportLogFilePath = logFilePath,
            routingEnabled = routingEnabled,
            killSwitch = preferences.isKillSwitchEnabled().first(),
            disconnectOnSleep = preferences.disconnectOnSleep.first(),
            domainStrategy = preferences.domainStrategy.first(),
            outboundInterface = activeInterface,
            allowLanConnections = preferences.allowLanConnections.first(),
            allowLanHotspot = preferences.allowLanHotspot.first(),
            allowLanViaProxy = preferences.allowLanViaProxy.first(),
            isTunMode = isTunMode,
            // Per-application proxy settings.
            perAppProxyMode = preferences.perAppProxyMode.first(),
            perAppProxyApps = preferences.perAppProxyApps.first(),
            excludedRoutes = preferences.excludedRoutes.first(),
            socks5BlockUdp = socks5BlockUdpVal,
             socks5Username = socks5Creds?.first,
            socks5Password = socks5Creds?.second,
            socks5AuthEnabled = socks5AuthEnabledVal
        )
    }

}
