package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * A routing profile: rule lists for the proxy, direct and block outbounds, its DNS servers and
 * hosts, and the geo files and source it is kept up to date from. Every field has a default, so a
 * stored or received profile needs only the keys it sets.
 */
@Serializable
data class RoutingProfile(
    val name: String,
    val description: String = "",

    val proxyDomains: List<String> = emptyList(),
    val proxyIps: List<String> = emptyList(),
    val directDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val blockDomains: List<String> = emptyList(),
    val blockIps: List<String> = emptyList(),

    /** Primary (remote, proxied) DNS server address; with DOH, [primaryDohUrl] is its URL. */
    val primaryDns: String = "",
    val primaryDnsType: DNSType = DNSType.IP,
    val primaryDohUrl: String = "",
    /** Secondary (domestic, direct) DNS server address. */
    val secondaryDns: String = "",
    val secondaryDnsType: DNSType = DNSType.IP,
    val secondaryDohUrl: String = "",
    /** Fixed DNS answers, domain to IP. */
    val hosts: Map<String, String> = emptyMap(),

    /** Null means AsIs. */
    val domainStrategy: DomainStrategy? = DomainStrategy.AS_IS,
    /** Null means block, proxy, direct. */
    val routeOrder: RouteOrder? = RouteOrder.BLOCK_PROXY_DIRECT,
    /** True: traffic no rule matches goes through the proxy; false: it goes direct. */
    val bypassAll: Boolean = true,

    /** The profile's own geoip.dat / geosite.dat; empty when it uses the shared files. */
    val geoIpUrl: String = "",
    val geoSiteUrl: String = "",
    val geoTrimEnabled: Boolean = false,

    /** Where the profile is re-read from, and how often (seconds) when [isAutoUpdate]. */
    val sourceUrl: String? = null,
    val autoroutingUrl: String? = null,
    val updateInterval: Long = 3600L,
    val isAutoUpdate: Boolean = false,
    /** Epoch milliseconds of the last update from the source, or null. */
    val lastUpdated: Long? = null,
) {
    /** True when the profile brings its own geo files. */
    fun hasAssets(): Boolean = geoIpUrl.isNotBlank() || geoSiteUrl.isNotBlank()

    fun isDefault(): Boolean = name == DEFAULT_NAME

    companion object {
        const val DEFAULT_NAME = "default"

        fun defaultProfile(): RoutingProfile = RoutingProfile(name = DEFAULT_NAME)

        fun defaultList(): List<RoutingProfile> = listOf(defaultProfile())

        fun create(name: String): RoutingProfile = RoutingProfile(name = name)
    }
}
