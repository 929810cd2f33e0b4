/*
 * Holds a subscription provider's configuration as a kotlinx-serialization data class: the domain,
 * premium and device-limit flags, an optional logo URL and theme, and a nested block of premium
 * settings. Premium counts as active only when isPremium is true and deviceLimitExceeded is false,
 * so a premium user over the limit is treated as inactive. Only domain, isPremium and settings
 * lack defaults, so decoding needs those keys.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Provider config of a subscription, with its premium settings and an optional theme.
 */
@Serializable
data class SubscriptionConfig(
    val domain:               String,
    val isPremium:            Boolean,
    val deviceLimitExceeded:  Boolean = false,
    val logoUrl:              String? = null,
    val settings:             PremiumSettings,
    val theme:                ProviderTheme? = null,
) {
    /** Returns true only if the user has premium AND is within their device limit. */
    val isPremiumActive: Boolean get() = isPremium && !deviceLimitExceeded

    /**
     * Every field here has a default, so decoding fills any missing key with it. Flags default to
     * false except showServerDescription, which defaults to true. pingOnUpdate is a nullable
     * Boolean defaulting to null, which keeps an unset value apart from an explicit false.
     * Fragment length, interval and packets are held as strings.
     */
    @Serializable
    data class PremiumSettings(
        val serverDescription:          String = "",
        val alwaysHwidEnable:           Boolean = false,
        val expiryNotifications:        Boolean = false,
        val resolveAddress:             String? = null,
        val hostHeader:                 String? = null,
        val fragmentEnabled:            Boolean = false,
        val fragmentLength:             String? = null,
        val fragmentInterval:           String? = null,
        val fragmentPackets:            String? = null,
        val serverAddressResolveEnable:  Boolean = false,
        val serverAddressResolveDnsDomain: String? = null,
        val serverAddressResolveDnsIp:   String? = null,
        val liteMode:                   Boolean = false,
        val liteBigButton:              Boolean = false,
        val botUrl:                     String? = null,
        val channelUrl:                 String? = null,
        val supportUrl:                 String? = null,
        val adminHwids:                 List<String> = emptyList(),
        val bannerEnabled:              Boolean = false,
        val bannerText:                 String? = null,
        val bannerButtonText:           String? = null,
        val bannerButtonUrl:            String? = null,
        val bannerBgColor:              String? = null,
        val bannerButtonColor:          String? = null,
        val forceConnectionStyle:       String? = null,
        val defaultPingProtocol:        String? = null,
        val defaultSortOrder:           String? = null,
        val pingOnUpdate:               Boolean? = null,
        val showServerDescription:      Boolean = true,
        val announceUrl:                String? = null,
        val webPageUrl:                 String? = null,
    )
}
