package llc.itdev.incy.service

/**
 * Resolves [host] to an IP address, falling back to the host itself when
 * resolution fails; null for a missing or blank host.
 */
private class ServerLookup(private val host: String?) {
    suspend operator fun invoke(): String? {
        if (host == null || host.isBlank()) return null
        return try {
            // This is a blocking DNS lookup, and only one resolved address is returned.
            java.net.InetAddress.getByName(host).hostAddress
        } catch (_: Exception) {
            host
        }
    }
}
