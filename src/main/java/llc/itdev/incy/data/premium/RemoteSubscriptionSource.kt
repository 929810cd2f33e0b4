/*
 * Turns a subscription body into server configs and routing profiles. decodeBody yields plain
 * text, which may mean undoing base64. parseBody then splits that text into server lines and
 * "#key: value" metadata. buildServers sends each line to parseJsonConfig or parseLink, and both
 * of those share the helpers splitLink, splitHostPort, pct and decodeBase64. The header helpers
 * and loadAutoroutingProfile read routing profiles through profileFromText, and
 * loadAutoroutingProfile also uses the shared client for its download. fetch passes this instance
 * to FetchSubscription and then stamps each returned server with the subscription URL.
 */
package llc.itdev.incy.data.premium

import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionInfo
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches a subscription ([fetch] runs [FetchSubscription]) and reads what it returns: share links
 * of every [ProxyProtocol] or full Xray JSON configs, "#key: value" comment lines, and a routing
 * profile from the headers or the body.
 */
class RemoteSubscriptionSource(
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    /**
     * What fetch returns; fetch itself changes only servers, setting subscriptionUrl on each of
     * them.
     */
    data class FetchResult(
        val servers: List<VLESSConfig>,
        val info: SubscriptionInfo,
        val routingProfile: RoutingProfile?,
    )

    /** A decoded body: its server lines (links or JSON configs) and the values of its comment lines. */
    data class ParsedBody(
        val lines: List<String>,
        val autoroutingUrl: String? = null,
        val routing: RoutingProfile? = null,
        val profileTitle: String? = null,
        val title: String? = null,
        val subtitle: String? = null,
        val supportUrl: String? = null,
        val webPageUrl: String? = null,
        val donateUrl: String? = null,
        val updateIntervalHours: Long? = null,
    )

    /**
     * Lenient decoder used only for routing profiles, so profile JSON with keys RoutingProfile
     * lacks still decodes; the other parsing uses the default Json object.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * [selectedId] is not needed here: the caller re-selects its active server after the refresh.
     * Servers are tagged with the subscription's id and URL.
     */
    suspend fun fetch(subscription: Subscription, selectedId: String?): Result<FetchResult> =
        withContext(Dispatchers.IO) {
            // Result.map changes only a success value; a failure from FetchSubscription is
            // returned unchanged, and selectedId is not passed on.
            FetchSubscription(subscription, null, this@RemoteSubscriptionSource).fetch().map { result ->
                result.copy(servers = result.servers.map { it.copy(subscriptionUrl = subscription.url) })
            }
        }

    /** The body as text: plain lines or JSON are kept, base64 of them (standard or URL-safe) is decoded. */
    fun decodeBody(body: String): String {
        // Drops a leading byte-order mark so the checks below see the first real character.
        val text = body.removePrefix("\uFEFF").trim()
        // ':', '{', '[' and '#' are in neither base64 alphabet, so text holding "://" or starting
        // with one of these is already plain and is kept as is.
        if (text.contains("://") || text.startsWith("{") || text.startsWith("[") || text.startsWith("#")) return text
        // Text that does not decode as base64 falls back to itself, so a body of unknown form
        // still reaches parseBody.
        return decodeBase64(text)?.trim() ?: text
    }

    /**
     * A JSON body (one Xray config or a list of them) gives one line per config. Otherwise each
     * non-empty line is a server line, except "#key: value" lines: profile-title, title, subtitle,
     * support-url, profile-web-page-url, donate-url, profile-update-interval (hours), autorouting
     * (a URL) and routing (a routing profile as JSON or base64 of it). A value may be "base64:...".
     */
    fun parseBody(text: String): ParsedBody {
        val trimmed = text.trim()
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // Unparsable JSON, or JSON that is not an object or array, falls through to line
            // parsing; a valid array whose objects lack "outbounds" still returns here, with no
            // lines.
            jsonConfigLines(trimmed)?.let { return ParsedBody(lines = it) }
        }
        val lines = mutableListOf<String>()
        val meta = mutableMapOf<String, String>()
        for (raw in trimmed.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#")) {
                // The key is the text between '#' and the first ':', so "#Title: Main" gives key
                // "title" and value "Main"; a comment without ':' gets an empty key and is
                // dropped, while a URL value keeps its own colons.
                val key = line.removePrefix("#").substringBefore(':', "").trim().lowercase()
                val value = decodeText(line.substringAfter(':', "").trim())
                // For a key given more than once, the first value wins.
                if (key.isNotEmpty() && value.isNotEmpty()) meta.putIfAbsent(key, value)
                continue
            }
            lines += line
        }
        return ParsedBody(
            lines = lines,
            autoroutingUrl = meta["autorouting"]?.takeIf { isHttpUrl(it) },
            routing = meta["routing"]?.let(::profileFromText),
            profileTitle = meta["profile-title"],
            title = meta["title"],
            subtitle = meta["subtitle"],
            supportUrl = meta["support-url"],
            webPageUrl = meta["profile-web-page-url"],
            donateUrl = meta["donate-url"],
            updateIntervalHours = meta["profile-update-interval"]?.toDoubleOrNull()?.toLong()?.takeIf { it > 0 },
        )
    }

    /** One config per share link or JSON config line; unknown and broken lines are skipped. */
    fun buildServers(lines: List<String>, subscriptionId: String?): List<VLESSConfig> =
        lines.mapNotNull { line ->
            val text = line.trim()
            // Lines starting with "{" are JSON configs and all others are share links; any
            // exception from either parser only skips that line.
            val config = try {
                if (text.startsWith("{")) parseJsonConfig(text) else parseLink(text)
            } catch (e: Exception) {
                null
            }
            if (config == null) {
                // Logs no more than the first 16 characters before "://", not the full line.
                AppLogger.debug("SubService", "Skipped line (${text.substringBefore("://").take(16)})")
            }
            // Each config built here gets the given subscriptionId, replacing any id it had.
            config?.copy(subscriptionId = subscriptionId)
        }

    /** The profile at the URL in the "autorouting" header, remembering that URL. */
    fun autoroutingHeaderProfile(response: Response): RoutingProfile? {
        // A missing or non-http(s) header means no profile and no request.
        val url = response.header("autorouting")?.trim()?.takeIf { isHttpUrl(it) } ?: return null
        // The downloaded profile carries the header's URL as its autoroutingUrl.
        return loadAutoroutingProfile(url)?.copy(autoroutingUrl = url)
    }

    /** Downloads a routing profile (JSON, or base64 of it); null when it cannot be had. */
    fun loadAutoroutingProfile(url: String): RoutingProfile? = try {
        // A synchronous call that blocks the calling thread; use closes the response on every
        // path.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                AppLogger.warn("SubService", "Autorouting profile: HTTP ${response.code}")
                null
            } else {
                // A missing body becomes "", which profileFromText turns into null.
                profileFromText(response.body?.string() ?: "")
            }
        }
    } catch (e: Exception) {
        AppLogger.warn("SubService", "Autorouting profile could not be loaded: ${e.message}")
        null
    }

    /** The profile in the "routing" header: JSON, or base64 of it. */
    fun routingHeaderProfile(response: Response): RoutingProfile? =
        response.header("routing")?.let(::profileFromText)

    private fun profileFromText(value: String): RoutingProfile? {
        val text = value.trim().removePrefix("\uFEFF")
        if (text.isEmpty()) return null
        // Text starting with "{" is parsed as JSON; any other text must be base64 of the JSON,
        // else the result is null.
        val jsonText = if (text.startsWith("{")) text else decodeBase64(decodeText(text))?.trim() ?: return null
        return try {
            // Decode errors are logged and give null rather than failing the caller.
            json.decodeFromString(RoutingProfile.serializer(), jsonText)
        } catch (e: Exception) {
            AppLogger.warn("SubService", "Routing profile could not be read: ${e.message}")
            null
        }
    }

    private fun jsonConfigLines(text: String): List<String>? {
        val element = try {
            // Invalid JSON gives null, so parseBody reads the text line by line instead.
            Json.parseToJsonElement(text)
        } catch (_: Exception) {
            return null
        }
        // Array items that are not objects are dropped, and a bare primitive is not a config.
        val objects = when (element) {
            is JsonArray -> element.filterIsInstance<JsonObject>()
            is JsonObject -> listOf(element)
            else -> return null
        }
        // Only objects with an "outbounds" array count; toString re-serializes each one compactly
        // onto a single line, which buildServers needs because it works line by line and looks for
        // a leading "{".
        return objects.filter { it["outbounds"] is JsonArray }.map { it.toString() }
    }

    /** A full Xray config: named by "remarks", server taken from its proxy outbound. */
    private fun parseJsonConfig(text: String): VLESSConfig? {
        val root = Json.parseToJsonElement(text) as? JsonObject ?: return null
        val outbounds = (root["outbounds"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: return null
        // Maps lowercase enum names to protocols, e.g. "vless" to ProxyProtocol.VLESS, matching
        // Xray's "protocol" values.
        val protocols = ProxyProtocol.entries.associateBy { it.name.lowercase() }
        // The outbound tagged "proxy" wins when its protocol is known; otherwise the first
        // outbound with any known protocol is used.
        val proxy = outbounds.firstOrNull { it.str("tag") == "proxy" && it.str("protocol") in protocols }
            ?: outbounds.firstOrNull { it.str("protocol") in protocols }
        val settings = proxy?.get("settings") as? JsonObject
        // Takes the first entry of whichever of vnext, servers or peers is present first, covering
        // the different outbound settings layouts.
        val server = listOf("vnext", "servers", "peers")
            .firstNotNullOfOrNull { (settings?.get(it) as? JsonArray)?.firstOrNull() as? JsonObject }
        // A "host:port" string under "server" or "endpoint" supplies the address and port when the
        // separate fields are missing.
        val endpoint = (server?.str("server") ?: server?.str("endpoint"))?.let(::splitHostPort)
        // With no usable outbound the config still builds, as VLESS with address "" and port 0;
        // rawJson keeps the whole original config.
        return VLESSConfig(
            name = root.str("remarks") ?: "",
            protocol = proxy?.str("protocol")?.let { protocols[it] } ?: ProxyProtocol.VLESS,
            address = server?.str("address") ?: endpoint?.first ?: "",
            port = server?.str("port")?.toIntOrNull() ?: endpoint?.second ?: 0,
            rawJson = text,
        )
    }

    private fun parseLink(line: String): VLESSConfig? {
        // A missing or unknown scheme gives null; with no "://" the scheme is "".
        val protocol = ProxyProtocol.fromScheme(line.substringBefore("://", "")) ?: return null
        val rest = line.substringAfter("://")
        val config = when (protocol) {
            // VMess tries the base64 JSON form first and the URI form second; each `return null`
            // inside ifEmpty returns from parseLink, rejecting links with an empty user part.
            ProxyProtocol.VMESS -> parseVmessJson(rest) ?: splitLink(rest)?.let { link ->
                streamConfig(link, protocol, "none").copy(
                    uuid = link.user.ifEmpty { return null },
                    encryption = link.param("encryption", "scy") ?: "auto",
                    alterId = link.param("aid", "alterid")?.toIntOrNull(),
                )
            }
            ProxyProtocol.VLESS -> splitLink(rest)?.let { link ->
                streamConfig(link, protocol, "none").copy(
                    uuid = link.user.ifEmpty { return null },
                    encryption = link.param("encryption") ?: "none",
                )
            }
            ProxyProtocol.TROJAN -> splitLink(rest)?.let { link ->
                streamConfig(link, protocol, "tls").copy(password = link.user.ifEmpty { return null })
            }
            // Unlike the other protocols, Hysteria2 accepts an empty password.
            ProxyProtocol.HYSTERIA2 -> splitLink(rest)?.let { link ->
                streamConfig(link, protocol, "tls").copy(
                    password = link.user,
                    obfs = link.param("obfs"),
                    obfsPassword = link.param("obfs-password"),
                    upMbps = link.param("up", "upmbps")?.let(::leadingInt),
                    downMbps = link.param("down", "downmbps")?.let(::leadingInt),
                )
            }
            ProxyProtocol.SHADOWSOCKS -> parseShadowsocks(rest)
            ProxyProtocol.SOCKS, ProxyProtocol.HTTP -> splitLink(rest)?.let { link ->
                // user:pass, percent-encoded or as base64
                val creds = link.user.takeIf { ':' in it } ?: decodeBase64(link.user)?.takeIf { ':' in it }
                VLESSConfig(
                    name = link.name,
                    protocol = protocol,
                    address = link.host,
                    port = link.port,
                    uuid = creds?.substringBefore(':') ?: link.user,
                    password = creds?.substringAfter(':', "")?.ifEmpty { null },
                )
            }
            ProxyProtocol.WIREGUARD -> splitLink(rest)?.let { link ->
                VLESSConfig(
                    name = link.name,
                    protocol = protocol,
                    address = link.host,
                    port = link.port,
                    password = link.user.ifEmpty { null } ?: link.param("privatekey", "secretkey") ?: return null,
                    publicKey = link.param("publickey", "public_key", "peer_public_key", "pbk"),
                    localAddress = link.param("address", "ip"),
                    reserved = link.param("reserved")?.let(::reservedBytes),
                    mtu = link.param("mtu")?.toIntOrNull(),
                )
            }
        }
        // Every parsed config keeps its original share link.
        return config?.copy(link = line)
    }

    /** Transport and TLS/REALITY fields from the query of a VLESS, VMess, Trojan or Hysteria2 link. */
    private fun streamConfig(link: Link, protocol: ProxyProtocol, defaultSecurity: String) = VLESSConfig(
        name = link.name,
        protocol = protocol,
        address = link.host,
        port = link.port,
        flow = link.param("flow"),
        network = link.param("type", "network") ?: "tcp",
        headerType = link.param("headertype"),
        host = link.param("host"),
        path = link.param("path"),
        serviceName = link.param("servicename"),
        authority = link.param("authority"),
        mode = link.param("mode"),
        extra = link.param("extra"),
        seed = link.param("seed"),
        quicSecurity = link.param("quicsecurity"),
        quicKey = link.param("key"),
        security = link.param("security") ?: defaultSecurity,
        serverName = link.param("sni", "peer"),
        fingerprint = link.param("fp"),
        alpn = link.param("alpn")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
        allowInsecure = link.param("allowinsecure", "insecure")?.let { it == "1" || it.equals("true", ignoreCase = true) },
        pinSHA256 = link.param("pinsha256"),
        echConfigList = link.param("ech"),
        publicKey = link.param("pbk"),
        shortId = link.param("sid"),
        spiderX = link.param("spx"),
        mldsa65Verify = link.param("pqv"),
    )

    /** vmess:// followed by base64 of the JSON object (v, ps, add, port, id, aid, scy, net, type, host, path, tls, sni...). */
    private fun parseVmessJson(rest: String): VLESSConfig? {
        // The fragment is cut off before decoding and serves as the name when the JSON has no
        // "ps".
        val text = decodeBase64(rest.substringBefore('#')) ?: return null
        val o = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return null
        // Xray's default transport when "net" is absent.
        val net = o.str("net") ?: "tcp"
        val type = o.str("type")
        val host = o.str("host")
        val path = o.str("path")
        // Missing "add", "port" or "id" gives null, and parseLink then tries the URI form.
        return VLESSConfig(
            name = o.str("ps") ?: pct(rest.substringAfter('#', "")),
            protocol = ProxyProtocol.VMESS,
            address = o.str("add") ?: return null,
            port = o.str("port")?.toIntOrNull() ?: return null,
            uuid = o.str("id") ?: return null,
            alterId = o.str("aid")?.toIntOrNull(),
            encryption = o.str("scy") ?: "auto",
            network = net,
            headerType = type.takeIf { net !in MODE_NETWORKS },
            mode = type.takeIf { net in MODE_NETWORKS },
            host = host.takeIf { net != "quic" },
            path = path.takeIf { net !in setOf("grpc", "kcp", "quic") },
            serviceName = path.takeIf { net == "grpc" },
            seed = path.takeIf { net == "kcp" },
            quicSecurity = host.takeIf { net == "quic" },
            quicKey = path.takeIf { net == "quic" },
            security = o.str("tls") ?: "none",
            serverName = o.str("sni"),
            fingerprint = o.str("fp"),
            alpn = o.str("alpn")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
            publicKey = o.str("pbk"),
            shortId = o.str("sid"),
            spiderX = o.str("spx"),
        )
    }

    /** SIP002 (ss://userinfo@host:port#name, userinfo base64 or percent-encoded) and the old ss://base64(method:password@host:port)#name. */
    private fun parseShadowsocks(rest: String): VLESSConfig? {
        val main = rest.substringBefore('#')
        // An '@' before the query marks SIP002; otherwise the part before '?' and '/' must be
        // base64 of "method:password@host:port".
        val link = if ('@' in main.substringBefore('?')) {
            splitLink(rest)
        } else {
            val decoded = decodeBase64(main.substringBefore('?').substringBefore('/')) ?: return null
            // The decoded form is rebuilt with the original "#name" appended so splitLink can
            // still read the name.
            splitLink(decoded + rest.substring(main.length))
        } ?: return null
        // The user info is taken as "method:password" when it has a ':', else it is
        // base64-decoded; the method ends at the first ':', so the password may contain colons.
        val creds = link.user.takeIf { ':' in it } ?: decodeBase64(link.user) ?: return null
        val method = creds.substringBefore(':', "").ifEmpty { return null }
        return VLESSConfig(
            name = link.name,
            protocol = ProxyProtocol.SHADOWSOCKS,
            address = link.host,
            port = link.port,
            method = method,
            password = creds.substringAfter(':'),
        )
    }

    /** The parts of "userinfo@host:port/path?query#fragment"; query keys are lowercased. */
    private class Link(
        val userInfo: String,
        val host: String,
        val port: Int,
        val params: Map<String, String>,
        val name: String,
    ) {
        /**
         * Percent-decoded each time it is read.
         */
        val user: String get() = pct(userInfo)

        /**
         * Returns the first key with a non-empty value; keys must be lowercase because params keys
         * are lowercased.
         */
        fun param(vararg keys: String): String? =
            keys.firstNotNullOfOrNull { key -> params[key]?.takeIf { it.isNotEmpty() } }
    }

    private fun splitLink(rest: String): Link? {
        val beforeFragment = rest.substringBefore('#')
        val beforeQuery = beforeFragment.substringBefore('?')
        // The last '@' is used so an '@' inside the user info is kept; with no '@' (index -1) the
        // whole part is host:port and the user info is "".
        val at = beforeQuery.lastIndexOf('@')
        // Any path after host:port is dropped, and a bad host or port rejects the link.
        val (host, port) = splitHostPort(beforeQuery.substring(at + 1).substringBefore('/')) ?: return null
        // Keys are percent-decoded and lowercased, and values are percent-decoded and trimmed; a
        // key with no '=' gets "", and for repeated keys the last value wins.
        val params = beforeFragment.substringAfter('?', "").split('&')
            .filter { it.isNotEmpty() }
            .associate { pct(it.substringBefore('=')).lowercase() to pct(it.substringAfter('=', "")).trim() }
        return Link(
            userInfo = if (at >= 0) beforeQuery.substring(0, at) else "",
            host = host,
            port = port,
            params = params,
            name = pct(rest.substringAfter('#', "")).trim(),
        )
    }

    private fun splitHostPort(hostPort: String): Pair<String, Int>? {
        // "[::1]:443" gives host "::1" and port 443; otherwise the split is at the last ':', so
        // "example.com:8443" gives 8443 and a string with no ':' has no port.
        val (host, port) = if (hostPort.startsWith("[")) {
            hostPort.substringBefore(']').removePrefix("[") to hostPort.substringAfter("]:", "")
        } else {
            hostPort.substringBeforeLast(':') to hostPort.substringAfterLast(':', "")
        }
        // A port outside 1..65535 or not a number, or an empty host, gives null.
        val number = port.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return if (host.isEmpty()) null else host to number
    }

    /** "1,2,3" as given; base64 of the bytes becomes that list. */
    private fun reservedBytes(value: String): String? =
        if (value.matches(Regex("[0-9, ]+"))) {
            // A list of digits, commas and spaces is kept as written.
            value
        } else {
            try {
                // Bytes are turned into unsigned values, e.g. byte -1 becomes "255"; invalid
                // base64 gives null.
                Base64.getDecoder().decode(value).joinToString(",") { (it.toInt() and 0xff).toString() }
            } catch (_: IllegalArgumentException) {
                null
            }
        }

    /**
     * Takes the first run of digits anywhere in the text, so "up 50" gives 50; a run too large for
     * Int gives null.
     */
    private fun leadingInt(value: String): Int? = Regex("\\d+").find(value)?.value?.toIntOrNull()

    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

    /** A "base64:" value is base64 of UTF-8 text; other values are kept. */
    private fun decodeText(value: String): String =
        if (value.startsWith("base64:", ignoreCase = true)) decodeBase64(value.substring(7)) ?: value else value

    /**
     * Only primitives count; JSON null and blank strings give null, and numbers give their text,
     * e.g. 443 gives "443".
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    internal companion object {
        /** VMess JSON networks whose "type" is the transport mode, not a header type. */
        private val MODE_NETWORKS = setOf("grpc", "xhttp", "splithttp")

        /** Percent-decoding that keeps '+' as it is. */
        fun pct(s: String): String = try {
            // '+' is escaped first so URLDecoder does not turn it into a space: "a+b" stays "a+b"
            // while "a%20b" becomes "a b"; a malformed '%' sequence returns the input unchanged.
            URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        } catch (_: IllegalArgumentException) {
            s
        }

        /** Standard or URL-safe base64, with or without padding, of UTF-8 text; null when it is not. */
        fun decodeBase64(s: String): String? {
            // Whitespace is removed, URL-safe '-' and '_' become '+' and '/', and padding is
            // stripped so it can be recomputed.
            val compact = s.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
            if (compact.isEmpty()) return null
            return try {
                // Padding is added back to a multiple of four, e.g. six characters get "==" and
                // eight get none; a length of 4n+1 cannot decode and gives null.
                String(Base64.getDecoder().decode(compact + "=".repeat((4 - compact.length % 4) % 4)), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }
}
