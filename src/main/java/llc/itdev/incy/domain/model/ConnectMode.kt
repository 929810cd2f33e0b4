package llc.itdev.incy.domain.model

/** How traffic reaches the core: a TUN device, the system proxy, or only the local proxy port. */
enum class ConnectMode(val value: String) {
    TUN("tun"),
    SYSTEM_PROXY("system_proxy"),
    PROXY_ONLY("proxy_only");

    companion object {
        /** The stored preference value, or its constant name; anything else is PROXY_ONLY. */
        fun fromValue(value: String?): ConnectMode =
            entries.find { it.value.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
                ?: PROXY_ONLY
    }
}
