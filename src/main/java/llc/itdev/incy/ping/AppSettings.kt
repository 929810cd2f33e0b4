/*
 * Exposes each stored preference as a StateFlow for the settings screens, and turns each setter
 * into a background write to PreferencesManager. Every flow is collected eagerly in one scope from
 * construction, so its value is the given default until the store first emits, and it follows the
 * store after that. Setters never change a flow directly: they launch the write and return, and
 * the new value shows up only once the store emits it. Language is the one setting routed through
 * a MutableStateFlow, which LanguageCollector fills from an init block.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.platform.AutostartFacade

/**
 * The settings screens' view of [PreferencesManager]: every setting as a StateFlow, and setters
 * that store the value in the background.
 */
class AppSettings(
    private val preferences: PreferencesManager,
    subscriptionRepository: SubscriptionRepository,
) {
    /**
     * SupervisorJob keeps one failed write or collector from cancelling the others. Nothing shown
     * cancels this scope, so it lives as long as the object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Eagerly starts collecting at once and keeps collecting, so value is readable without any
     * subscriber; until the first emission it holds initial.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(scope, SharingStarted.Eagerly, initial)

    /**
     * The block runs later on the IO pool with PreferencesManager as receiver, and the caller gets
     * no result or error back.
     */
    private fun save(block: suspend PreferencesManager.() -> Unit) {
        scope.launch { preferences.block() }
    }

    /** The language code, written by [LanguageCollector]. */
    internal val mutableLanguage = MutableStateFlow("system")

    /**
     * Must come after mutableLanguage's declaration, since property initializers and init blocks
     * run in source order and the collector writes to that field.
     */
    init {
        scope.launch { preferences.language.collect(LanguageCollector(this@AppSettings)) }
    }

    /**
     * Read-only view; only LanguageCollector writes the underlying flow, which holds "system"
     * until the store emits.
     */
    private val language: StateFlow<String> = mutableLanguage
    private val autoConnect = preferences.autoConnect().state(false)
    private val pushEnabled = preferences.expiryNotificationsEnabled.state(true)
    private val refreshInterval = preferences.subscriptionUpdateInterval.state(60)
    private val darkMode = preferences.darkMode.state(true)
    /**
     * Derived from the same stored style as layoutStyle: "compact" gives true, and "classic" or
     * any other value gives false.
     */
    private val compactLayout = preferences.layoutStyle.map { it == "compact" }.state(false)
    private val autoUpdate = preferences.subscriptionAutoUpdate.state(true)
    private val showHints = preferences.showHints.state(true)
    private val analytics = preferences.analyticsEnabled.state(false)
    /**
     * Stored names map to numbers, so "info" becomes 3; a name missing from LOG_LEVELS falls back
     * to 5, the warning level.
     */
    private val logLevel = preferences.logLevel.map { LOG_LEVELS[it] ?: 5 }.state(5)
    /**
     * Starts as null, meaning no subscription, until the wrapped flow first emits.
     */
    private val activeSubscription = ActiveSubscriptionFlow(subscriptionRepository.getSubscriptions()).state(null)

    /** Auto-connect, as the tray's check box shows it. */
    fun autoConnect(): StateFlow<Boolean> = autoConnect

    // Sync and general section, in the order of its switches.
    fun pushEnabled(): StateFlow<Boolean> = pushEnabled
    fun refreshInterval(): StateFlow<Int> = refreshInterval
    fun darkMode(): StateFlow<Boolean> = darkMode
    fun compactLayout(): StateFlow<Boolean> = compactLayout
    fun autoUpdate(): StateFlow<Boolean> = autoUpdate
    fun showHints(): StateFlow<Boolean> = showHints
    /** The language code that chooses the strings. */
    fun language(): StateFlow<String> = language
    fun analyticsEnabled(): StateFlow<Boolean> = analytics
    fun logLevel(): StateFlow<Int> = logLevel
    fun subscription(): StateFlow<Subscription?> = activeSubscription

    // Appearance
    private val layoutStyle = preferences.layoutStyle.state("classic")
    private val autoCalc = preferences.autoCalc.state(false)
    private val scale = preferences.scale.state(100)
    fun layoutStyle(): StateFlow<String> = layoutStyle
    fun autoCalcEnabled(): StateFlow<Boolean> = autoCalc
    fun scale(): StateFlow<Int> = scale
    val iconSet = preferences.iconSetFlow().state("default")

    // Tunnel
    val routingEnabled = preferences.routingEnabledFlow().state(false)
    val fragmentationEnabled = preferences.useFragmentation.state(false)
    val packetType = preferences.fragmentPackets.state("tlshello")
    val packetLength = preferences.fragmentLength.state("100-200")
    val interval = preferences.fragmentInterval.state("10-20")
    val decoyEnabled = preferences.useNoises.state(false)
    val noiseType = preferences.noiseType.state("rand")
    val noisePacket = preferences.noisePacket.state("50-100")
    val noiseDelay = preferences.noiseDelay.state("10-16")
    val muxEnabled = preferences.useMux.state(false)
    val concurrency = preferences.muxConcurrency.state(8)
    val xudpConcurrency = preferences.muxXudpConcurrency.state(16)
    val udp443Action = preferences.muxXudpProxyUDP443.state("reject")
    val sniffEnabled = preferences.enableSniffing.state(true)
    /**
     * Holds the stored mode string rather than a ConnectMode, and TUN's value until the store
     * emits.
     */
    val connectMode = preferences.connectModeFlow().state(ConnectMode.TUN.value)
    /** The VPN DNS as "primary,secondary". */
    val dnsServers = preferences.remoteDNS.combine(preferences.domesticDNS) { primary, secondary ->
        listOf(primary, secondary).filter { it.isNotBlank() }.joinToString(",")
    }.state("")

    // Connection
    val killSwitch = preferences.isKillSwitchEnabled().state(false)
    val disconnectOnSleep = preferences.disconnectOnSleep.state(false)
    val allowLanConnections = preferences.allowLanConnections.state(true)
    val allowLanHotspot = preferences.allowLanHotspot.state(false)
    val allowLanViaProxy = preferences.allowLanViaProxy.state(false)
    val socks5BlockUdp = preferences.socks5BlockUdp.state(false)
    val socks5AuthEnabled = preferences.socks5AuthEnabled.state(false)
    /**
     * These read the same two stored keys that dnsServers combines, so both views change together.
     */
    val primaryDns = preferences.remoteDNS.state("")
    val secondaryDns = preferences.domesticDNS.state("")
    val fakeDnsEnabled = preferences.enableFakeDNS.state(false)
    val ipVersion = preferences.preferredIPType.state("ipv4")
    val excludedRoutes = preferences.excludedRoutes.state("")
    val idleTimeout = preferences.connectionIdleTimeout.state(300)
    val tcpMaxConnections = preferences.tcpMaxConnections.state(256)
    val udpMaxConnections = preferences.udpMaxConnections.state(128)
    val pingOnLaunch = preferences.pingOnLaunch().state(false)
    val pingOnConnect = preferences.getPingOnConnect().state(false)
    val autoRefresh = preferences.observeAutoRefresh().state(false)

    // Desktop
    val autostart = preferences.autostart.state(false)
    val trayEnabled = preferences.trayEnabledFlow().state(true)
    val closeToTray = preferences.closeToTrayFlow().state(true)

    // Per-app proxy and ping
    val proxyMode = preferences.perAppProxyMode.state("bypass")
    val selectedPackages = preferences.perAppProxyApps.state(emptyList())
    val pingTimeout = preferences.pingTimeoutSeconds().state(5)
    val pingUrl = preferences.pingUrl().state("")

    /**
     * Inside save, the lambda's PreferencesManager receiver is searched before this class, so this
     * setRoutingEnabled calls the store's method and not itself. The same holds for every setter
     * below that shares a name with its store method.
     */
    fun setRoutingEnabled(enabled: Boolean) = save { setRoutingEnabled(enabled) }
    fun setFragmentationEnabled(enabled: Boolean) = save { setUseFragmentation(enabled) }
    fun setPacketType(value: String) = save { setFragmentPackets(value) }
    fun setPacketLength(value: String) = save { setFragmentLength(value) }
    fun setInterval(value: String) = save { setFragmentInterval(value) }
    fun setDecoyEnabled(enabled: Boolean) = save { setUseNoises(enabled) }
    fun setNoiseType(value: String) = save { setNoiseType(value) }
    fun setNoisePacket(value: String) = save { setNoisePacket(value) }
    fun setNoiseDelay(value: String) = save { setNoiseDelay(value) }
    fun setMuxEnabled(enabled: Boolean) = save { setUseMux(enabled) }
    fun setConcurrency(value: Int) = save { setMuxConcurrency(value) }
    fun setXudpConcurrency(value: Int) = save { setMuxXudpConcurrency(value) }
    fun setUdp443Action(value: String) = save { setMuxXudpProxyUDP443(value) }
    fun setSniffEnabled(enabled: Boolean) = save { setEnableSniffing(enabled) }
    fun setConnectMode(mode: String) = save { setConnectMode(mode) }

    /** A DNS preset or a custom value, "primary" or "primary,secondary". */
    fun setDnsServers(value: String) {
        val servers = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Nothing is written for a blank value, so the stored servers stay as they were.
        if (servers.isEmpty()) return
        save {
            setRemoteDNS(servers[0])
            // With a single entry the secondary server keeps its stored value; entries after the
            // second are ignored.
            servers.getOrNull(1)?.let { setDomesticDNS(it) }
        }
    }

    fun savePrimaryServer(server: String) = save { setRemoteDNS(server) }
    fun saveSecondaryServer(server: String) = save { setDomesticDNS(server) }
    fun setFakeDnsEnabled(enabled: Boolean) = save { setEnableFakeDNS(enabled) }
    fun setIpVersion(version: String) = save { setPreferredIPType(version) }
    fun setExcludedRoutes(routes: String) = save { setExcludedRoutes(routes) }
    fun setSocks5AuthEnabled(enabled: Boolean) = save { setSocks5AuthEnabled(enabled) }

    // The six connection switches.
    var killSwitchEnabled: Boolean
        get() = killSwitch.value
        set(value) = save { setKillSwitch(value) }
    /**
     * Like killSwitchEnabled, each switch reads the cached StateFlow but writes through save, so
     * reading right after assigning can still return the old value until the store emits.
     */
    var disconnectOnSleepEnabled: Boolean
        get() = disconnectOnSleep.value
        set(value) = save { setDisconnectOnSleep(value) }
    var lanConnectionsAllowed: Boolean
        get() = allowLanConnections.value
        set(value) = save { setAllowLanConnections(value) }
    var lanHotspotAllowed: Boolean
        get() = allowLanHotspot.value
        set(value) = save { setAllowLanHotspot(value) }
    var lanViaProxyAllowed: Boolean
        get() = allowLanViaProxy.value
        set(value) = save { setAllowLanViaProxy(value) }
    var socks5UdpBlocked: Boolean
        get() = socks5BlockUdp.value
        set(value) = save { setSocks5BlockUdp(value) }

    // Advanced
    fun setIdleTimeout(seconds: Int) = save { setConnectionIdleTimeout(seconds) }
    fun setTcpMaxConnections(value: Int) = save { setTcpMaxConnections(value) }
    fun setUdpMaxConnections(value: Int) = save { setUdpMaxConnections(value) }
    fun setPingOnLaunch(enabled: Boolean) = save { setPingOnLaunch(enabled) }
    fun setPingOnConnect(enabled: Boolean) = save { setPingOnConnect(enabled) }
    fun setAutoRefresh(enabled: Boolean) = save { setAutoRefresh(enabled) }

    // Desktop: start at login, tray icon, close to tray.
    fun setAutostart(enabled: Boolean) = save {
        // The system autostart entry changes first; if that call throws, the stored flag is not
        // written and the StateFlow keeps its old value.
        if (enabled) AutostartFacade.enable() else AutostartFacade.disable()
        setAutostart(enabled)
    }
    fun setTrayEnabled(enabled: Boolean) = save { setTrayEnabled(enabled) }
    fun setCloseToTray(enabled: Boolean) = save { setCloseToTray(enabled) }

    // Sync and general
    fun setPushEnabled(enabled: Boolean) = save { setExpiryNotificationsEnabled(enabled) }
    /** Takes the interval in minutes, as [PreferencesManager.refreshIntervalOptions] lists it. */
    fun setRefreshInterval(minutes: Int) = save { setSubscriptionUpdateInterval(minutes) }
    fun setDarkMode(enabled: Boolean) = save { setDarkMode(enabled) }
    /**
     * Writes the layout style rather than a separate flag, so compactLayout and layoutStyle always
     * agree; turning it off stores "classic" even if another style was stored.
     */
    fun setCompactLayout(enabled: Boolean) = setLayoutStyle(if (enabled) "compact" else "classic")
    fun setAutoUpdate(enabled: Boolean) = save { setSubscriptionAutoUpdate(enabled) }
    fun setShowHints(enabled: Boolean) = save { setShowHints(enabled) }
    fun setAnalyticsEnabled(enabled: Boolean) = save { setAnalyticsEnabled(enabled) }
    /** 1, 3, 5 or 7: debug, info, warning, error. */
    fun setLogLevel(level: Int) {
        // Reverse lookup in LOG_LEVELS: 3 saves "info", while a number not in the map, such as 2,
        // saves nothing.
        val name = LOG_LEVELS.entries.find { it.value == level }?.key ?: return
        save { setLogLevel(name) }
    }
    fun setLanguage(code: String) = save { setLanguage(code) }
    fun setLayoutStyle(style: String) = save { setLayoutStyle(style) }
    fun setAutoCalcEnabled(enabled: Boolean) = save { setAutoCalc(enabled) }
    /**
     * The percent is clamped before storing, so 250 is saved as 200 and 50 as 100.
     */
    fun setScale(percent: Int) = save { setScale(percent.coerceIn(100, 200)) }
    fun selectIcon(key: String) = save { selectIcon(key) }
    fun setAutoConnect(enabled: Boolean) = save { setAutoConnect(enabled) }

    // Per-app proxy and ping
    fun setProxyMode(mode: String) = save { setPerAppProxyMode(mode) }
    fun setSelectedPackages(packages: List<String>) = save { setPerAppProxyApps(packages) }
    /** The ping timeout in seconds. */
    fun setPingTimeout(seconds: Int) = save { setPingTimeoutSeconds(seconds) }
    fun setPingUrl(url: String) = save { setPingUrl(url) }

    /** Resets every setting to its default, and turns start at login off again. */
    fun resetToDefaults() = save {
        // The qualifier is needed because a bare autostart inside this receiver lambda would name
        // PreferencesManager's flow. The value read is the cached one, so before the store's first
        // emission it is false and nothing is disabled.
        if (this@AppSettings.autostart.value) AutostartFacade.disable()
        // Runs only after disable returns, so if disable throws, the stored settings stay
        // untouched.
        reset()
    }

    private companion object {
        /**
         * Used in both directions: names to numbers for logLevel, and numbers back to names in
         * setLogLevel.
         */
        val LOG_LEVELS = mapOf("debug" to 1, "info" to 3, "warning" to 5, "error" to 7)
    }
}
