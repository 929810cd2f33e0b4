/*
 * Holds the VPN options as one immutable value, with defaults for multiplexing, fragmentation,
 * noise, DNS, logging, LAN access, per-app proxy and SOCKS5 login. The excludedRoutes text
 * defaults to the reserved ranges, one per line. Each read of excludedRouteList parses that text
 * into a new list and then adjusts it for the LAN flags.
 */
package llc.itdev.incy.domain.model

data class VpnSettings(
    val useMux: Boolean = false,
    val muxConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 16,
    val muxXudpProxyUDP443: String = "reject",

    val useFragmentation: Boolean = false,
    val fragmentPackets: String = "tlshello",
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",

    val useNoises: Boolean = false,
    val noiseType: String = "rand",
    val noisePacket: String = "50-100",
    val noiseDelay: String = "10-16",

    val preferredIPType: String = "ipv4",

    val enableSniffing: Boolean = true,
    val connectionIdleTimeout: Int = 300,
    val tcpMaxConnections: Int = 256,
    val udpMaxConnections: Int = 128,
    val remoteDNS: String = "https://1.1.1.1/dns-query",
    val domesticDNS: String = "8.8.8.8",
    val enableFakeDNS: Boolean = false,

    val logLevel: String = "error",
    val logFilePath: String? = null,
    val geoFilesAvailable: Boolean = true,

    val killSwitch: Boolean = false,

    val disconnectOnSleep: Boolean = false,

    val excludedRoutes: String = reservedRanges,

    val allowLanConnections: Boolean = true,

    val allowLanHotspot: Boolean = false,

    val allowLanViaProxy: Boolean = false,

    val outboundInterface: String? = null,

    val soMark: Int = 0,

    val perAppProxyEnabled: Boolean = false,
    val perAppProxyMode: String = "bypass",
    val perAppProxyApps: List<String> = emptyList(),

    val socks5AuthEnabled: Boolean = false,
    val socks5Username: String? = null,
    val socks5Password: String? = null,

    val socks5BlockUdp: Boolean = false
) {
    // Non-empty, non-comment lines of excludedRoutes, adjusted for the LAN options
    val excludedRouteList: List<String>
        get() {
            val list = excludedRoutes
                .lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toMutableList()

            if (allowLanViaProxy) {
                // This removes every built-in reserved range, including any the user typed in
                // themselves. In this branch the hotspot flag has no effect.
                list.removeAll(reservedRangeList.toSet())
            } else if (allowLanHotspot && !list.contains("172.20.10.0/28")) {
                // The contains check keeps the hotspot range from being added twice.
                list.add("172.20.10.0/28")
            }

            return list
        }

    companion object {
        private val reservedRangeList = listOf(
            "10.0.0.0/8", "100.64.0.0/10", "172.16.0.0/12",
            "192.168.0.0/16", "169.254.0.0/16", "224.0.0.0/4",
            "255.255.255.255"
        )
        /**
         * reservedRangeList must be declared above this line, because companion initializers run
         * in order.
         */
        private val reservedRanges = reservedRangeList.joinToString("\n")
    }
}
