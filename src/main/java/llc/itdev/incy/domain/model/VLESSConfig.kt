package llc.itdev.incy.domain.model

import java.util.Locale
import java.util.UUID

/**
 * One server config, for every [ProxyProtocol]. A config comes either from a share link ([link]
 * keeps that link as given) or from a full Xray JSON config ([rawJson]). Fields a link does not
 * give keep their defaults.
 */
data class VLESSConfig(
    /** Store key of this config. */
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val address: String = "",
    val port: Int = 0,
    /** User id (UUID) for VLESS/VMess; user name for SOCKS/HTTP. */
    val uuid: String = "",
    /** Password for Trojan, Shadowsocks, Hysteria2, SOCKS/HTTP; private key for WireGuard. */
    val password: String? = null,
    /** VLESS encryption, or VMess security. */
    val encryption: String = "none",
    val flow: String? = null,
    val alterId: Int? = null,
    /** Shadowsocks cipher. */
    val method: String? = null,

    // Transport
    val network: String = "tcp",
    val headerType: String? = null,
    /** Host header of ws/http/xhttp/httpupgrade transports (not the server address). */
    val host: String? = null,
    val path: String? = null,
    val serviceName: String? = null,
    val authority: String? = null,
    val mode: String? = null,
    /** xhttp "extra", a JSON object as text. */
    val extra: String? = null,
    val seed: String? = null,
    val quicSecurity: String? = null,
    val quicKey: String? = null,
    val kcpMtu: Int? = null,
    val kcpTti: Int? = null,
    /** Stream "finalmask", a JSON object as text. */
    val finalmask: String? = null,

    // TLS / REALITY
    val security: String = "none",
    val serverName: String? = null,
    val fingerprint: String? = null,
    val alpn: List<String>? = null,
    val allowInsecure: Boolean? = null,
    /** Comma-separated certificate pins. */
    val pinSHA256: String? = null,
    val verifyPeerCertByName: String? = null,
    val echConfigList: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val mldsa65Verify: String? = null,

    // Hysteria2
    val obfs: String? = null,
    val obfsPassword: String? = null,
    val upMbps: Int? = null,
    val downMbps: Int? = null,

    // WireGuard
    /** Comma-separated interface addresses. */
    val localAddress: String? = null,
    /** Comma-separated reserved bytes, e.g. "1,2,3". */
    val reserved: String? = null,
    val mtu: Int? = null,

    // Fragment and noises set by the server config; null falls back to the app settings.
    val fragmentPackets: String? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    val noises: List<Noise>? = null,

    /** The share link this config was read from, unchanged; empty for a JSON config. */
    val link: String = "",
    /** A full Xray JSON config given instead of a link. */
    val rawJson: String? = null,

    val subscriptionId: String? = null,
    val subscriptionUrl: String? = null,
    val latencyMs: Int? = null,
    val sortIndex: Int = 0,
) {
    /** One noise of the fragment outbound. */
    data class Noise(
        val type: String,
        val packet: String,
        val delay: String = "",
    )

    /**
     * Key that stays the same while the server does (protocol, address, port, credential or JSON
     * config), across refreshes and renames; favourites and pending marks use it.
     */
    val key: String
        get() = listOf(
            protocol.name.lowercase(), address, port.toString(),
            uuid.ifEmpty { password.orEmpty() }, rawJson?.hashCode()?.toString(16).orEmpty(),
        ).joinToString("|")

    /** The name without a flag emoji; "address:port" when that leaves nothing. */
    fun displayName(): String =
        name.replace(FLAG, "").trim().ifEmpty { "$address:$port" }

    /**
     * The flag emoji in the name, else the flag of a leading country code ("DE Berlin",
     * "[NL] 1"), else null.
     */
    fun getFlagEmoji(): String? {
        FLAG.find(name)?.let { return it.value }
        val code = COUNTRY_PREFIX.find(name.trim())?.groupValues?.get(1) ?: return null
        if (code !in COUNTRIES) return null
        return buildString { code.forEach { appendCodePoint(REGIONAL_A + (it - 'A')) } }
    }

    private companion object {
        val FLAG = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")
        val COUNTRY_PREFIX = Regex("^\\[?([A-Z]{2})]?(?![A-Za-z])")
        val COUNTRIES: Set<String> = Locale.getISOCountries().toSet()
        const val REGIONAL_A = 0x1F1E6
    }
}
