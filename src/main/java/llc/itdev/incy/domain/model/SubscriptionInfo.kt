package llc.itdev.incy.domain.model

import java.util.Base64

/**
 * What one subscription response says about the subscription besides its servers: read from the
 * HTTP headers by [fromHeaders], with gaps filled from the body by the fetcher.
 */
data class SubscriptionInfo(
    val profileTitle: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val donateUrl: String? = null,
    /** Update interval the provider asks for, in milliseconds. */
    val intervalMillis: Long? = null,
    /** True when the response carried a userinfo header, even one that did not parse. */
    val hasUserInfo: Boolean = false,
    val userInfo: SubscriptionUserInfo? = null,
    val announce: String? = null,
    val announceUrl: String? = null,
    val geoSource: String? = null,
    val vpnEnabled: Boolean? = null,
    val vpnServer: String? = null,
    val vpnProfile: String? = null,
    val vpnRoute: String? = null,
    val autoConnect: Boolean? = null,
    val dnsServer: String? = null,
    val dnsMode: String? = null,
    val bypassRules: String? = null,
) {
    /** Name of the subscription's profile: the profile title, else the title. */
    val profileName: String?
        get() = profileTitle ?: title

    companion object {
        /** Reads the subscription headers; header names are matched without regard to case. */
        fun fromHeaders(headers: Map<String, String>): SubscriptionInfo {
            val byName = headers.entries.associate { (name, value) -> name.lowercase() to value.trim() }
            fun text(name: String): String? = byName[name]?.let(::decodeText)?.takeIf { it.isNotBlank() }

            val userInfoHeader = byName["subscription-userinfo"]
            val hours = byName["profile-update-interval"]?.toDoubleOrNull()?.takeIf { it > 0 }
            return SubscriptionInfo(
                profileTitle = text("profile-title"),
                supportUrl = text("support-url"),
                webPageUrl = text("profile-web-page-url"),
                intervalMillis = hours?.let { (it * 3600 * 1000).toLong() },
                hasUserInfo = userInfoHeader != null,
                userInfo = userInfoHeader?.let(::parseUserInfo),
                announce = text("announce"),
                announceUrl = text("announce-url"),
            )
        }

        /** "upload=1; download=2; total=3; expire=4" (any order, any subset); null when none parse. */
        private fun parseUserInfo(value: String): SubscriptionUserInfo? {
            val fields = value.split(';', ',')
                .mapNotNull { part ->
                    val (key, number) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                    number.trim().toDoubleOrNull()?.let { key.trim().lowercase() to it.toLong() }
                }
                .toMap()
            if (fields.isEmpty()) return null
            return SubscriptionUserInfo(
                upload = fields["upload"] ?: 0,
                download = fields["download"] ?: 0,
                total = fields["total"] ?: 0,
                expire = fields["expire"],
            )
        }

        /** A "base64:" value is base64 of UTF-8 text; one that does not decode is kept as given. */
        private fun decodeText(value: String): String {
            if (!value.startsWith("base64:", ignoreCase = true)) return value
            val encoded = value.substring("base64:".length).trim()
            return try {
                String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                try {
                    String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
                } catch (_: IllegalArgumentException) {
                    value
                }
            }
        }
    }
}
