package llc.itdev.incy.domain.model

/** Protocol of a server config; the lowercase constant name is the Xray outbound protocol. */
enum class ProxyProtocol {
    VLESS,
    VMESS,
    TROJAN,
    SHADOWSOCKS,
    HYSTERIA2,
    SOCKS,
    HTTP,
    WIREGUARD;

    companion object {
        /** The protocol of a share-link scheme (the part before "://"), or null for any other. */
        fun fromScheme(scheme: String): ProxyProtocol? = when (scheme.lowercase()) {
            "vless" -> VLESS
            "vmess" -> VMESS
            "trojan" -> TROJAN
            "ss" -> SHADOWSOCKS
            "hysteria2", "hy2" -> HYSTERIA2
            "socks", "socks5" -> SOCKS
            "http" -> HTTP
            "wireguard", "wg" -> WIREGUARD
            else -> null
        }
    }
}
