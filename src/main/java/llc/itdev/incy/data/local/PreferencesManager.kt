/*
 * Keeps every app preference in one in-memory map of JSON values, mirrored to a JSON file and
 * exposed as a MutableStateFlow of Preferences snapshots. Each typed Key names one entry and
 * supplies its default and serializer. valueOf maps snapshots to one key's value, and put encodes
 * a new value, writes the whole map to disk and then publishes a new snapshot. Writes and reset
 * take one Mutex, so read-modify-write of the map never loses a concurrent change. The file is
 * read only once, at construction, so later outside edits to it are not picked up.
 */
package llc.itdev.incy.data.local

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import llc.itdev.incy.domain.model.ProviderTheme
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.service.AppLogger

/**
 * App preferences, kept as one JSON object in [file] and rewritten on every change, so a restart
 * keeps them. Each preference has one stored value; a flow emits it (its default while unset) and
 * a suspend setter stores it. Values that do not parse read as their default.
 */
class PreferencesManager(private val file: File = AppPaths.preferencesFile) {

    /** Every stored value at one moment; [data] emits a new one on each change. */
    class Preferences internal constructor(internal val values: Map<String, JsonElement>) {
        /** The tray-icon preference ([trayEnabledFlow]). */
        fun trayEnabled(): Boolean = this[TRAY_ENABLED]

        /** The close-to-tray preference ([closeToTrayFlow]). */
        fun closeToTray(): Boolean = this[CLOSE_TO_TRAY]

        /** The ping timeout in seconds ([PreferencesManager.pingTimeoutSeconds]). */
        fun pingTimeoutSeconds(): Int = this[PING_TIMEOUT_SECONDS]

        /** The subscription update interval in minutes ([PreferencesManager.subscriptionUpdateInterval]). */
        fun subscriptionUpdateInterval(): Int = this[SUBSCRIPTION_UPDATE_INTERVAL]

        /** The theme colour name ([observeThemeName]). */
        fun themeName(): String = this[THEME_NAME]

        /** The provider theme as JSON, or null when none is stored ([observeProviderTheme]). */
        fun themeJson(): String? = this[PROVIDER_THEME]
    }

    /**
     * Built during construction by a blocking file read on the calling thread. It must stay
     * declared above the flow properties below, because they call valueOf while the class
     * initializes and would find it unset. Preferences has no equals, so every put publishes a
     * distinct snapshot.
     */
    private val data = MutableStateFlow(Preferences(load()))
    /**
     * Held by put and reset across both the file write and the publish, so two setters cannot each
     * read the old map and have the later one drop the other's key.
     */
    private val writeLock = Mutex()

    /**
     * Hands out the same Json instance this class uses for its file and for saveTheme, so callers
     * encode and decode with matching settings.
     */
    fun json(): Json = prefsJson

    // Server list and selection
    fun observeSelectedId(): Flow<String?> = valueOf(SELECTED_ID)
    /**
     * A null id is stored as JSON null, which reads back as null just like an absent key.
     */
    suspend fun setSelectedId(id: String?) = put(SELECTED_ID, id)
    /**
     * This class has no setter for this key, so it holds whatever the loaded file had, or null;
     * reset drops it.
     */
    fun pendingImportId(): Flow<String?> = valueOf(PENDING_IMPORT_ID)
    fun observeSortOrder(): Flow<String> = valueOf(SORT_ORDER)
    fun observeSortKey(): Flow<String> = valueOf(SORT_KEY)
    fun observeFavoriteIds(): Flow<Set<String>> = valueOf(FAVORITE_IDS)
    /**
     * Replaces the whole set. To add or remove one id, pass the full new set.
     */
    suspend fun saveFavoriteIds(ids: Set<String>) = put(FAVORITE_IDS, ids)
    fun observeAutoRefresh(): Flow<Boolean> = valueOf(AUTO_REFRESH)
    suspend fun setAutoRefresh(enabled: Boolean) = put(AUTO_REFRESH, enabled)

    // Ping
    fun pingTimeoutSeconds(): Flow<Int> = PingTimeoutFlowMapper(data).distinctUntilChanged()
    /**
     * The flow above reads this key through PingTimeoutFlowMapper and distinctUntilChanged, which
     * gives the same values valueOf would. The setter stores any Int as given, including zero and
     * negatives.
     */
    suspend fun setPingTimeoutSeconds(seconds: Int) = put(PING_TIMEOUT_SECONDS, seconds)
    fun pingUrl(): Flow<String> = valueOf(PING_URL)
    suspend fun setPingUrl(url: String) = put(PING_URL, url)
    fun getPingMethod(): Flow<String> = valueOf(PING_METHOD)
    fun pingAddress(): Flow<String> = valueOf(PING_ADDRESS)
    fun pingOnLaunch(): Flow<Boolean> = valueOf(PING_ON_LAUNCH)
    suspend fun setPingOnLaunch(enabled: Boolean) = put(PING_ON_LAUNCH, enabled)
    fun getPingOnConnect(): Flow<Boolean> = valueOf(PING_ON_CONNECT)
    suspend fun setPingOnConnect(enabled: Boolean) = put(PING_ON_CONNECT, enabled)

    // Connection
    fun autoConnect(): Flow<Boolean> = valueOf(AUTO_CONNECT)
    suspend fun setAutoConnect(enabled: Boolean) = put(AUTO_CONNECT, enabled)
    fun connectModeFlow(): Flow<String> = valueOf(CONNECT_MODE)
    suspend fun setConnectMode(mode: String) = put(CONNECT_MODE, mode)
    fun routingEnabledFlow(): Flow<Boolean> = valueOf(ROUTING_ENABLED)
    suspend fun setRoutingEnabled(enabled: Boolean) = put(ROUTING_ENABLED, enabled)
    /** Name of the selected routing profile. */
    val selectedProfile: Flow<String> = valueOf(SELECTED_PROFILE)
    suspend fun setSelectedProfile(name: String) = put(SELECTED_PROFILE, name)
    fun isKillSwitchEnabled(): Flow<Boolean> = valueOf(KILL_SWITCH)
    suspend fun setKillSwitch(enabled: Boolean) = put(KILL_SWITCH, enabled)
    /**
     * The val flows here are cold: creating them at construction subscribes to nothing, and each
     * collector starts its own mapping of data.
     */
    val disconnectOnSleep: Flow<Boolean> = valueOf(DISCONNECT_ON_SLEEP)
    suspend fun setDisconnectOnSleep(enabled: Boolean) = put(DISCONNECT_ON_SLEEP, enabled)

    // Core settings (VpnSettings)
    val useMux: Flow<Boolean> = valueOf(USE_MUX)
    suspend fun setUseMux(enabled: Boolean) = put(USE_MUX, enabled)
    val muxConcurrency: Flow<Int> = valueOf(MUX_CONCURRENCY)
    suspend fun setMuxConcurrency(value: Int) = put(MUX_CONCURRENCY, value)
    val muxXudpConcurrency: Flow<Int> = valueOf(MUX_XUDP_CONCURRENCY)
    suspend fun setMuxXudpConcurrency(value: Int) = put(MUX_XUDP_CONCURRENCY, value)
    val muxXudpProxyUDP443: Flow<String> = valueOf(MUX_XUDP_PROXY_UDP443)
    suspend fun setMuxXudpProxyUDP443(value: String) = put(MUX_XUDP_PROXY_UDP443, value)
    val useFragmentation: Flow<Boolean> = valueOf(USE_FRAGMENTATION)
    suspend fun setUseFragmentation(enabled: Boolean) = put(USE_FRAGMENTATION, enabled)
    val fragmentPackets: Flow<String> = valueOf(FRAGMENT_PACKETS)
    suspend fun setFragmentPackets(value: String) = put(FRAGMENT_PACKETS, value)
    val fragmentLength: Flow<String> = valueOf(FRAGMENT_LENGTH)
    suspend fun setFragmentLength(value: String) = put(FRAGMENT_LENGTH, value)
    val fragmentInterval: Flow<String> = valueOf(FRAGMENT_INTERVAL)
    suspend fun setFragmentInterval(value: String) = put(FRAGMENT_INTERVAL, value)
    val useNoises: Flow<Boolean> = valueOf(USE_NOISES)
    suspend fun setUseNoises(enabled: Boolean) = put(USE_NOISES, enabled)
    val noiseType: Flow<String> = valueOf(NOISE_TYPE)
    suspend fun setNoiseType(value: String) = put(NOISE_TYPE, value)
    val noisePacket: Flow<String> = valueOf(NOISE_PACKET)
    suspend fun setNoisePacket(value: String) = put(NOISE_PACKET, value)
    val noiseDelay: Flow<String> = valueOf(NOISE_DELAY)
    suspend fun setNoiseDelay(value: String) = put(NOISE_DELAY, value)
    val preferredIPType: Flow<String> = valueOf(PREFERRED_IP_TYPE)
    suspend fun setPreferredIPType(value: String) = put(PREFERRED_IP_TYPE, value)
    val enableSniffing: Flow<Boolean> = valueOf(ENABLE_SNIFFING)
    suspend fun setEnableSniffing(enabled: Boolean) = put(ENABLE_SNIFFING, enabled)
    val connectionIdleTimeout: Flow<Int> = valueOf(CONNECTION_IDLE_TIMEOUT)
    suspend fun setConnectionIdleTimeout(seconds: Int) = put(CONNECTION_IDLE_TIMEOUT, seconds)
    val tcpMaxConnections: Flow<Int> = valueOf(TCP_MAX_CONNECTIONS)
    suspend fun setTcpMaxConnections(value: Int) = put(TCP_MAX_CONNECTIONS, value)
    val udpMaxConnections: Flow<Int> = valueOf(UDP_MAX_CONNECTIONS)
    suspend fun setUdpMaxConnections(value: Int) = put(UDP_MAX_CONNECTIONS, value)
    val remoteDNS: Flow<String> = valueOf(REMOTE_DNS)
    suspend fun setRemoteDNS(value: String) = put(REMOTE_DNS, value)
    val domesticDNS: Flow<String> = valueOf(DOMESTIC_DNS)
    suspend fun setDomesticDNS(value: String) = put(DOMESTIC_DNS, value)
    val enableFakeDNS: Flow<Boolean> = valueOf(ENABLE_FAKE_DNS)
    suspend fun setEnableFakeDNS(enabled: Boolean) = put(ENABLE_FAKE_DNS, enabled)
    val logLevel: Flow<String> = valueOf(LOG_LEVEL)
    suspend fun setLogLevel(level: String) = put(LOG_LEVEL, level)
    val domainStrategy: Flow<String> = valueOf(DOMAIN_STRATEGY)
    val allowLanConnections: Flow<Boolean> = valueOf(ALLOW_LAN_CONNECTIONS)
    suspend fun setAllowLanConnections(enabled: Boolean) = put(ALLOW_LAN_CONNECTIONS, enabled)
    val allowLanHotspot: Flow<Boolean> = valueOf(ALLOW_LAN_HOTSPOT)
    suspend fun setAllowLanHotspot(enabled: Boolean) = put(ALLOW_LAN_HOTSPOT, enabled)
    val allowLanViaProxy: Flow<Boolean> = valueOf(ALLOW_LAN_VIA_PROXY)
    suspend fun setAllowLanViaProxy(enabled: Boolean) = put(ALLOW_LAN_VIA_PROXY, enabled)
    val excludedRoutes: Flow<String> = valueOf(EXCLUDED_ROUTES)
    suspend fun setExcludedRoutes(routes: String) = put(EXCLUDED_ROUTES, routes)
    val perAppProxyMode: Flow<String> = valueOf(PER_APP_PROXY_MODE)
    suspend fun setPerAppProxyMode(mode: String) = put(PER_APP_PROXY_MODE, mode)
    val perAppProxyApps: Flow<List<String>> = valueOf(PER_APP_PROXY_APPS)
    /**
     * Stored as a JSON array, so order and duplicates are kept as passed.
     */
    suspend fun setPerAppProxyApps(apps: List<String>) = put(PER_APP_PROXY_APPS, apps)
    val socks5BlockUdp: Flow<Boolean> = valueOf(SOCKS5_BLOCK_UDP)
    suspend fun setSocks5BlockUdp(enabled: Boolean) = put(SOCKS5_BLOCK_UDP, enabled)
    val socks5AuthEnabled: Flow<Boolean> = valueOf(SOCKS5_AUTH_ENABLED)
    suspend fun setSocks5AuthEnabled(enabled: Boolean) = put(SOCKS5_AUTH_ENABLED, enabled)
    val socks5Username: Flow<String> = valueOf(SOCKS5_USERNAME)
    suspend fun setSocks5Username(username: String) = put(SOCKS5_USERNAME, username)

    // Subscriptions
    val subscriptionAutoUpdate: Flow<Boolean> = valueOf(SUBSCRIPTION_AUTO_UPDATE)
    suspend fun setSubscriptionAutoUpdate(enabled: Boolean) = put(SUBSCRIPTION_AUTO_UPDATE, enabled)
    /** Minutes. */
    val subscriptionUpdateInterval: Flow<Int> = SubscriptionUpdateIntervalFlowMapper(data).distinctUntilChanged()
    /**
     * refreshIntervalOptions lists 30 to 1440 minutes, but any Int passed here is stored and
     * emitted as is.
     */
    suspend fun setSubscriptionUpdateInterval(minutes: Int) = put(SUBSCRIPTION_UPDATE_INTERVAL, minutes)
    val expiryNotificationsEnabled: Flow<Boolean> = valueOf(EXPIRY_NOTIFICATIONS_ENABLED)
    suspend fun setExpiryNotificationsEnabled(enabled: Boolean) = put(EXPIRY_NOTIFICATIONS_ENABLED, enabled)
    val expiryNotificationDays: Flow<Int> = valueOf(EXPIRY_NOTIFICATION_DAYS)

    // Settings a subscription response sends; they are stored as received.
    suspend fun setVpnEnabled(enabled: Boolean) = put(VPN_ENABLED, enabled)
    suspend fun setVpnServer(server: String) = put(VPN_SERVER, server)
    suspend fun setVpnProfile(profile: String) = put(VPN_PROFILE, profile)
    suspend fun setVpnRoute(route: String) = put(VPN_ROUTE, route)
    suspend fun setDnsServer(server: String) = put(DNS_SERVER, server)
    suspend fun setDnsMode(mode: String) = put(DNS_MODE, mode)
    suspend fun setBypassRules(rules: String) = put(BYPASS_RULES, rules)
    suspend fun setGeoSource(source: String) = put(GEO_SOURCE, source)

    /** The premium flag; [clearPremiumFlag] resets it. Nothing reads it. */
    suspend fun setFlag(enabled: Boolean) = put(PREMIUM_FLAG, enabled)
    /**
     * Writes false rather than removing the key, and this key is also one that reset keeps.
     */
    suspend fun clearPremiumFlag() = put(PREMIUM_FLAG, false)

    // Window, appearance and language
    fun trayEnabledFlow(): Flow<Boolean> = TrayEnabledFlowMapper(data).distinctUntilChanged()
    suspend fun setTrayEnabled(enabled: Boolean) = put(TRAY_ENABLED, enabled)
    /**
     * Wraps data in a flow builder and hands each snapshot to CloseToTrayEmitCollector, with this
     * builder's collector as its target; distinctUntilChanged then drops repeats.
     */
    fun closeToTrayFlow(): Flow<Boolean> =
        flow { data.collect(CloseToTrayEmitCollector(this)) }.distinctUntilChanged()
    suspend fun setCloseToTray(enabled: Boolean) = put(CLOSE_TO_TRAY, enabled)
    /** Start with the system (the desktop option). */
    val autostart: Flow<Boolean> = valueOf(AUTOSTART)
    suspend fun setAutostart(enabled: Boolean) = put(AUTOSTART, enabled)
    fun showOnboardingFlow(): Flow<Boolean> = valueOf(SHOW_ONBOARDING)
    suspend fun setShowOnboarding(show: Boolean) = put(SHOW_ONBOARDING, show)
    fun iconSetFlow(): Flow<String> = valueOf(ICON_SET)
    suspend fun selectIcon(key: String) = put(ICON_SET, key)
    /** A language code of [languageOptions]. */
    val language: Flow<String> = valueOf(LANGUAGE)
    suspend fun setLanguage(code: String) = put(LANGUAGE, code)
    /**
     * Same pattern as closeToTrayFlow: each snapshot yields its themeName, default "GREEN", and
     * repeats are dropped.
     */
    fun observeThemeName(): Flow<String> =
        flow { data.collect(ThemeNameEmitCollector(this)) }.distinctUntilChanged()
    suspend fun saveThemeName(name: String) = put(THEME_NAME, name)
    /**
     * Passes both the snapshot flow and this manager to ThemeFlowMapper; distinctUntilChanged
     * compares the ProviderTheme values it emits.
     */
    fun observeProviderTheme(): Flow<ProviderTheme?> = ThemeFlowMapper(data, this).distinctUntilChanged()
    /**
     * The theme is encoded to a JSON string and that string is stored, so the file holds it as one
     * escaped string value, not a nested object.
     */
    suspend fun saveTheme(theme: ProviderTheme) = put(PROVIDER_THEME, prefsJson.encodeToString(ProviderTheme.serializer(), theme))
    /**
     * Stores JSON null under the key, so themeJson() returns null, the same as if nothing had been
     * saved.
     */
    suspend fun clearTheme() = put(PROVIDER_THEME, null)
    val darkMode: Flow<Boolean> = valueOf(DARK_MODE)
    suspend fun setDarkMode(enabled: Boolean) = put(DARK_MODE, enabled)
    /** "classic" or "compact". */
    val layoutStyle: Flow<String> = valueOf(LAYOUT_STYLE)
    suspend fun setLayoutStyle(style: String) = put(LAYOUT_STYLE, style)
    val showHints: Flow<Boolean> = valueOf(SHOW_HINTS)
    suspend fun setShowHints(enabled: Boolean) = put(SHOW_HINTS, enabled)
    val analyticsEnabled: Flow<Boolean> = valueOf(ANALYTICS_ENABLED)
    suspend fun setAnalyticsEnabled(enabled: Boolean) = put(ANALYTICS_ENABLED, enabled)
    val autoCalc: Flow<Boolean> = valueOf(AUTO_CALC)
    suspend fun setAutoCalc(enabled: Boolean) = put(AUTO_CALC, enabled)
    /** UI scale in percent, 100..200. */
    val scale: Flow<Int> = valueOf(SCALE)
    /**
     * Stored as given with no clamping, so keeping it in 100..200 is up to the caller.
     */
    suspend fun setScale(percent: Int) = put(SCALE, percent)

    /** Forgets every setting, so each reads its default again; the selection and first-start state stay. */
    suspend fun reset() = writeLock.withLock {
        // Keeps only the entries whose names are in KEPT_ON_RESET, which also covers the
        // favorites, the provider theme and the premium flag. Every other entry is dropped,
        // including names no Key uses, so those settings read their defaults again.
        val kept = data.value.values.filterKeys { it in KEPT_ON_RESET }
        // Saved first and published after, under the same lock and in the same order as put.
        withContext(Dispatchers.IO) { save(kept) }
        data.value = Preferences(kept)
    }

    /**
     * Each snapshot is a new object, so without distinctUntilChanged a change to any key would
     * re-emit every other key's flow. For example, setTrayEnabled leaves observeSortKey at "time",
     * and that repeat is dropped.
     */
    private fun <T> valueOf(key: Key<T>): Flow<T> = data.map { it[key] }.distinctUntilChanged()

    private suspend fun <T> put(key: Key<T>, value: T) = writeLock.withLock {
        // Map plus replaces any existing entry for the name. The value goes through the key's own
        // serializer, so an Int key stores a JSON number.
        val values = data.value.values + (key.name to prefsJson.encodeToJsonElement(key.serializer, value))
        // Written before it is published, so a value that flows have emitted is already on disk.
        withContext(Dispatchers.IO) { save(values) }
        // If save throws, the exception leaves put before this line, so the in-memory value stays
        // the old one and the lock is released.
        data.value = Preferences(values)
    }

    private fun load(): Map<String, JsonElement> {
        // With no file yet the map is empty, so every key reads its default.
        if (!file.exists()) return emptyMap()
        return try {
            // Parsing yields a JsonObject, which is itself a map of names to elements. A top-level
            // value that is not an object throws here and falls to the catch.
            prefsJson.parseToJsonElement(file.readText()).jsonObject
        } catch (e: Exception) {
            AppLogger.warn("Prefs", "Unreadable preferences file, using defaults: ${e.message}")
            // The unreadable file is not rewritten here. The next put or reset replaces it with a
            // map holding only the values set since.
            emptyMap()
        }
    }

    private fun save(values: Map<String, JsonElement>) {
        // absoluteFile gives a relative path a parent to create; existing directories are left as
        // they are.
        file.absoluteFile.parentFile?.mkdirs()
        // The whole map is rewritten each time, pretty-printed by prefsJson.
        writeAtomically(file, prefsJson.encodeToString(JsonObject.serializer(), JsonObject(values)).toByteArray())
    }

    /**
     * Lists of choices; none of them reads a stored value.
     */
    companion object {
        /** Language code to the label of its chip. */
        fun getAvailableLanguages(): List<Pair<String, String>> =
            LocalAppStrings.languages().map { it.code to "${it.flag} ${it.name}" }

        /** Language code to its name. */
        fun languageOptions(): List<Pair<String, String>> =
            LocalAppStrings.languages().map { it.code to it.name }

        /** Subscription update interval in minutes, to its label. */
        fun refreshIntervalOptions(): List<Pair<Int, String>> = listOf(
            30 to "30m",
            60 to "1h",
            180 to "3h",
            360 to "6h",
            720 to "12h",
            1440 to "24h",
        )
    }
}

/**
 * name is the entry's JSON key in the file, default is what get returns when the entry is missing
 * or will not decode, and serializer converts between T and the stored element.
 */
private class Key<T>(val name: String, val default: T, val serializer: KSerializer<T>)

/**
 * For the file map only prettyPrint changes the output. ignoreUnknownKeys and encodeDefaults
 * matter where objects are encoded or decoded, as for ProviderTheme in saveTheme and for callers
 * of json().
 */
private val prefsJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}

/**
 * Missing entries and entries that fail to decode both read as the key's default. For example, a
 * stored "scale": "big" fails to decode as Int, so scale reads 100. A JSON null under a non-null
 * key also reads as the default.
 */
private operator fun <T> PreferencesManager.Preferences.get(key: Key<T>): T {
    val element = values[key.name] ?: return key.default
    return try {
        prefsJson.decodeFromJsonElement(key.serializer, element)
    } catch (e: Exception) {
        key.default
    }
}

private fun bool(name: String, default: Boolean) = Key(name, default, Boolean.serializer())
private fun int(name: String, default: Int) = Key(name, default, Int.serializer())
private fun string(name: String, default: String) = Key(name, default, String.serializer())
/**
 * The nullable serializer lets a stored JSON null decode to null instead of falling back through
 * the catch in get.
 */
private fun optionalString(name: String) = Key<String?>(name, null, String.serializer().nullable)

/**
 * One VpnSettings built with its defaults. The keys below that read its fields take those values
 * as their own defaults, so changing VpnSettings defaults changes what unset keys read.
 */
private val vpnDefaults = VpnSettings()

private val SELECTED_ID = optionalString("selectedId")
private val PENDING_IMPORT_ID = optionalString("pendingImportId")
private val SORT_ORDER = string("sortOrder", "none")
private val SORT_KEY = string("sortKey", "time")
private val FAVORITE_IDS = Key("favoriteIds", emptySet(), SetSerializer(String.serializer()))
private val AUTO_REFRESH = bool("autoRefresh", false)

/**
 * 5 seconds while unset or undecodable.
 */
private val PING_TIMEOUT_SECONDS = int("pingTimeoutSeconds", 5)
private val PING_URL = string("pingUrl", "https://www.gstatic.com/generate_204")
private val PING_METHOD = string("pingMethod", "tcp")
private val PING_ADDRESS = string("pingAddress", "")
private val PING_ON_LAUNCH = bool("pingOnLaunch", false)
private val PING_ON_CONNECT = bool("pingOnConnect", false)

private val AUTO_CONNECT = bool("autoConnect", false)
private val CONNECT_MODE = string("connectMode", "tun")
private val ROUTING_ENABLED = bool("routingEnabled", false)
/**
 * The default comes from RoutingProfile.DEFAULT_NAME, so it tracks that constant.
 */
private val SELECTED_PROFILE = string("selectedProfile", RoutingProfile.DEFAULT_NAME)
private val KILL_SWITCH = bool("killSwitch", vpnDefaults.killSwitch)
private val DISCONNECT_ON_SLEEP = bool("disconnectOnSleep", vpnDefaults.disconnectOnSleep)

private val USE_MUX = bool("useMux", vpnDefaults.useMux)
private val MUX_CONCURRENCY = int("muxConcurrency", vpnDefaults.muxConcurrency)
private val MUX_XUDP_CONCURRENCY = int("muxXudpConcurrency", vpnDefaults.muxXudpConcurrency)
private val MUX_XUDP_PROXY_UDP443 = string("muxXudpProxyUDP443", vpnDefaults.muxXudpProxyUDP443)
private val USE_FRAGMENTATION = bool("useFragmentation", vpnDefaults.useFragmentation)
private val FRAGMENT_PACKETS = string("fragmentPackets", vpnDefaults.fragmentPackets)
private val FRAGMENT_LENGTH = string("fragmentLength", vpnDefaults.fragmentLength)
private val FRAGMENT_INTERVAL = string("fragmentInterval", vpnDefaults.fragmentInterval)
private val USE_NOISES = bool("useNoises", vpnDefaults.useNoises)
private val NOISE_TYPE = string("noiseType", vpnDefaults.noiseType)
private val NOISE_PACKET = string("noisePacket", vpnDefaults.noisePacket)
private val NOISE_DELAY = string("noiseDelay", vpnDefaults.noiseDelay)
private val PREFERRED_IP_TYPE = string("preferredIPType", vpnDefaults.preferredIPType)
private val ENABLE_SNIFFING = bool("enableSniffing", vpnDefaults.enableSniffing)
private val CONNECTION_IDLE_TIMEOUT = int("connectionIdleTimeout", vpnDefaults.connectionIdleTimeout)
private val TCP_MAX_CONNECTIONS = int("tcpMaxConnections", vpnDefaults.tcpMaxConnections)
private val UDP_MAX_CONNECTIONS = int("udpMaxConnections", vpnDefaults.udpMaxConnections)
private val REMOTE_DNS = string("remoteDNS", vpnDefaults.remoteDNS)
private val DOMESTIC_DNS = string("domesticDNS", vpnDefaults.domesticDNS)
private val ENABLE_FAKE_DNS = bool("enableFakeDNS", vpnDefaults.enableFakeDNS)
private val LOG_LEVEL = string("logLevel", vpnDefaults.logLevel)
private val DOMAIN_STRATEGY = string("domainStrategy", "AsIs")
private val ALLOW_LAN_CONNECTIONS = bool("allowLanConnections", vpnDefaults.allowLanConnections)
private val ALLOW_LAN_HOTSPOT = bool("allowLanHotspot", vpnDefaults.allowLanHotspot)
private val ALLOW_LAN_VIA_PROXY = bool("allowLanViaProxy", vpnDefaults.allowLanViaProxy)
private val EXCLUDED_ROUTES = string("excludedRoutes", vpnDefaults.excludedRoutes)
private val PER_APP_PROXY_MODE = string("perAppProxyMode", vpnDefaults.perAppProxyMode)
private val PER_APP_PROXY_APPS = Key("perAppProxyApps", vpnDefaults.perAppProxyApps, ListSerializer(String.serializer()))
private val SOCKS5_BLOCK_UDP = bool("socks5BlockUdp", vpnDefaults.socks5BlockUdp)
private val SOCKS5_AUTH_ENABLED = bool("socks5AuthEnabled", vpnDefaults.socks5AuthEnabled)
private val SOCKS5_USERNAME = string("socks5Username", "")

private val SUBSCRIPTION_AUTO_UPDATE = bool("subscriptionAutoUpdate", true)
/**
 * 60 minutes, the "1h" entry of refreshIntervalOptions.
 */
private val SUBSCRIPTION_UPDATE_INTERVAL = int("subscriptionUpdateInterval", 60)
private val EXPIRY_NOTIFICATIONS_ENABLED = bool("expiryNotificationsEnabled", true)
private val EXPIRY_NOTIFICATION_DAYS = int("expiryNotificationDays", 3)

private val VPN_ENABLED = bool("vpnEnabled", false)
private val VPN_SERVER = string("vpnServer", "")
private val VPN_PROFILE = string("vpnProfile", "")
private val VPN_ROUTE = string("vpnRoute", "")
private val DNS_SERVER = string("dnsServer", "")
private val DNS_MODE = string("dnsMode", "")
private val BYPASS_RULES = string("bypassRules", "")
private val GEO_SOURCE = string("geoSource", "")
private val PREMIUM_FLAG = bool("premiumFlag", false)

private val TRAY_ENABLED = bool("trayEnabled", true)
private val CLOSE_TO_TRAY = bool("closeToTray", true)
private val AUTOSTART = bool("autostart", false)
private val SHOW_ONBOARDING = bool("showOnboarding", true)
private val ICON_SET = string("iconSet", "default")
private val LANGUAGE = string("language", "system")
private val THEME_NAME = string("themeName", "GREEN")
private val PROVIDER_THEME = optionalString("providerTheme")
private val DARK_MODE = bool("darkMode", true)
private val LAYOUT_STYLE = string("layoutStyle", "classic")
private val SHOW_HINTS = bool("showHints", true)
private val ANALYTICS_ENABLED = bool("analyticsEnabled", false)
/**
 * Top-level properties initialize top to bottom, so any key added to this list must be declared
 * above this line. AUTO_CALC and SCALE below are not in it, and reset clears them.
 */
private val KEPT_ON_RESET = listOf(SELECTED_ID, SHOW_ONBOARDING, FAVORITE_IDS, PROVIDER_THEME, PREMIUM_FLAG).map { it.name }
private val AUTO_CALC = bool("autoCalc", false)
private val SCALE = int("scale", 100)

/** A temporary file moved over [target], so a crash mid-write leaves the old file whole. */
internal fun writeAtomically(target: File, bytes: ByteArray) {
    // The temporary name is fixed next to the target, so a leftover from a crashed write is
    // overwritten by the next one.
    val tmp = File(target.path + ".tmp")
    tmp.writeBytes(bytes)
    // ATOMIC_MOVE swaps the file in one step. Where the file system cannot do that, Files.move
    // throws AtomicMoveNotSupportedException and the exception leaves this function.
    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
