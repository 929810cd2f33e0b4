package llc.itdev.incy.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.service.AppLogger
import org.json.JSONObject

/**
 * Latency probe of one server. "proxy_get" and "proxy_head" measure a request through the core
 * (IncycorePingConfig); every other method times a direct TCP connect to the server.
 */
object PingRunner {
    private const val TAG = "PingRunner"

    /**
     * Delay in ms (at least 1), or null on failure or timeout. [resolvedAddr] is the address
     * connected to directly; [xrayJson] is the config a proxy probe runs (its callers cut it from
     * [rawJson] when there is one). [network] and [rawJson] are not used: the direct probe is always TCP.
     */
    suspend fun ping(
        address: String,
        port: Int,
        network: String,
        rawJson: String?,
        timeoutMs: Int,
        resolvedAddr: String,
        probeType: String,
        xrayJson: String?,
        probeUrl: String,
    ): Int? = withContext(Dispatchers.IO) {
        try {
            if (probeType == "proxy_get" || probeType == "proxy_head") {
                val json = xrayJson ?: return@withContext null
                pingThroughCore(json, timeoutMs, probeUrl)
            } else {
                pingDirect(resolvedAddr.ifBlank { address }, port, timeoutMs)
            }
        } catch (e: Exception) {
            AppLogger.debug(TAG, "Probe of $address:$port failed: ${e.message}")
            null
        }
    }

    private fun pingDirect(host: String, port: Int, timeoutMs: Int): Int? {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        return ceilMs(System.nanoTime() - start)
    }

    private fun pingThroughCore(configJson: String, timeoutMs: Int, url: String): Int? {
        if (!IncyCore.init()) return null
        // Each probe gets its own inbound port, so probes do not collide with each other or with
        // a running connection on 10808.
        val port = ServerSocket(0).use { it.localPort }
        val root = JSONObject(configJson)
        val inbounds = root.optJSONArray("inbounds")
        if (inbounds != null) {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.optJSONObject(i) ?: continue
                if (inbound.optString("protocol") in setOf("mixed", "socks", "http")) {
                    inbound.put("listen", "127.0.0.1")
                    inbound.put("port", port)
                    break
                }
            }
        }
        val delay = IncyCore.pingConfig(root.toString(), timeoutMs, url, "127.0.0.1:$port") ?: return null
        if (delay < 0) return null
        return delay.toInt().coerceAtLeast(1)
    }

    private fun ceilMs(nanos: Long): Int = ((nanos + 999_999) / 1_000_000).toInt().coerceAtLeast(1)

    /** Host name to IP address for each distinct name; names that do not resolve are left out. */
    suspend fun resolveAddresses(hosts: List<String>): Map<String, String> = coroutineScope {
        hosts.distinct().filter { it.isNotBlank() && !isIpAddress(it) }.map { host ->
            async(Dispatchers.IO) {
                try {
                    host to InetAddress.getByName(host).hostAddress
                } catch (_: Exception) {
                    null
                }
            }
        }.awaitAll().filterNotNull().toMap()
    }

    /** True for an IPv4 or IPv6 literal (brackets allowed); never looks a name up. */
    fun isIpAddress(s: String): Boolean {
        val v = s.trim().removePrefix("[").removeSuffix("]")
        if (IPV4.matches(v)) return v.split('.').all { it.toInt() <= 255 }
        // A string with ':' is parsed as an IPv6 literal only, without a DNS query.
        return v.contains(':') && try {
            InetAddress.getByName(v)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True when the link's server speaks only UDP (Hysteria2, WireGuard): only a request through
     * the core could measure it, a direct TCP probe cannot.
     */
    fun isUdpOnly(link: String): Boolean =
        ProxyProtocol.fromScheme(link.substringBefore("://", "")) in setOf(ProxyProtocol.HYSTERIA2, ProxyProtocol.WIREGUARD)

    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
}
