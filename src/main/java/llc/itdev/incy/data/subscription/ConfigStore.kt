/*
 * Persists server configs as rows of the servers table and maps them to VLESSConfig and back,
 * packing list fields, noise entries and rarer options into text columns. The selection is only an
 * id held by PreferencesManager. selectedConfigFlow follows that id and, through flatMapLatest,
 * re-subscribes to the matching row whenever it changes. Latency, name and delete writes change
 * rows directly, so the query flows re-emit the updated configs.
 */
package llc.itdev.incy.data.subscription

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import llc.itdev.incy.Servers
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * The server configs, kept in the servers table with their latencies, and the selected one, whose
 * id is kept in preferences. A latency written here (by any view model) is the [VLESSConfig.latencyMs]
 * that [configsFlow] gives.
 */
class ConfigStore(
    database: IncyDatabase,
    private val preferences: PreferencesManager,
) {
    private val queries = database.serverQueries

    /** All configs, grouped by subscription in the subscriptions' order, each group by sortIndex. */
    fun configsFlow(): Flow<List<VLESSConfig>> =
        queries.getAllServers().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toConfig() } }

    /** The selected config; null while none is selected or the selected id is no longer stored. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun selectedConfigFlow(): Flow<VLESSConfig?> =
        preferences.observeSelectedId().flatMapLatest { id ->
            if (id == null) flowOf(null)
            else queries.getServerById(id).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.toConfig() }
        }.distinctUntilChanged()

    /**
     * Stores the id without checking that a row exists; selectedConfigFlow emits null until one
     * does.
     */
    suspend fun selectConfig(id: String) = preferences.setSelectedId(id)

    suspend fun findConfig(id: String): VLESSConfig? = withContext(Dispatchers.IO) {
        // One-shot read that returns null when no row has this id.
        queries.getServerById(id).executeAsOneOrNull()?.toConfig()
    }

    /** Stores a latency in ms; null marks the config as not measured. */
    suspend fun setPing(id: String, ms: Int?) = withContext(Dispatchers.IO) {
        // An id with no row updates nothing and raises no error.
        queries.updateLatency(ms?.toLong(), System.currentTimeMillis(), id)
    }

    /** Stores several latencies (id to ms) in one transaction. */
    suspend fun savePings(results: List<Pair<String, Int?>>) = withContext(Dispatchers.IO) {
        // The timestamp is taken once, so every row in the batch gets the same time.
        val now = System.currentTimeMillis()
        // All rows commit together, and SQLDelight notifies query listeners once at the end, so
        // configsFlow emits once for the batch rather than once per id.
        queries.transaction {
            for ((id, ms) in results) queries.updateLatency(ms?.toLong(), now, id)
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // The selected id in preferences is left as is; if it named this row, selectedConfigFlow
        // turns to null.
        queries.deleteServer(id)
    }

    suspend fun rename(id: String, name: String) = withContext(Dispatchers.IO) {
        queries.updateName(name, System.currentTimeMillis(), id)
    }

    /** Removes the configs of the subscription with this URL. */
    suspend fun clearConfigs(subscriptionUrl: String) = withContext(Dispatchers.IO) {
        // Matches on the stored subscriptionUrl column of each row.
        queries.deleteServersBySubscriptionUrl(subscriptionUrl)
    }

    /** Stores the configs in one transaction; a stored config with the same id is replaced. */
    suspend fun saveConfigs(configs: List<VLESSConfig>) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        queries.transaction {
            // Because toRow sets createdAt to now, a replaced config also gets a fresh createdAt,
            // and its latency becomes whatever latencyMs the incoming config carries.
            for (config in configs) queries.insertServer(config.toRow(now))
        }
    }
}

/**
 * Protocol is stored by its lowercase enum name, alpn as a comma-joined string, an empty link as
 * null, and allowInsecure as 1, 0 or null. An empty alpn list joins to an empty string.
 */
private fun VLESSConfig.toRow(now: Long): Servers = Servers(
    id = id,
    name = name,
    address = address,
    port = port.toLong(),
    protocol = protocol.name.lowercase(),
    uuid = uuid,
    password = password,
    flow = flow,
    method = method,
    encryption = encryption,
    alterId = alterId?.toLong(),
    network = network,
    security = security,
    headerType = headerType,
    host = host,
    path = path,
    serviceName = serviceName,
    authority = authority,
    mode = mode,
    extra = extra,
    finalmask = finalmask,
    serverName = serverName,
    fingerprint = fingerprint,
    alpn = alpn?.joinToString(","),
    pinSHA256 = pinSHA256,
    echConfigList = echConfigList,
    publicKey = publicKey,
    shortId = shortId,
    spiderX = spiderX,
    obfs = obfs,
    obfsPassword = obfsPassword,
    fragmentPackets = fragmentPackets,
    fragmentLength = fragmentLength,
    fragmentInterval = fragmentInterval,
    options = optionsJson(),
    rawJson = rawJson,
    upMbps = upMbps?.toLong(),
    downMbps = downMbps?.toLong(),
    subscriptionId = subscriptionId,
    subscriptionUrl = subscriptionUrl,
    latencyMs = latencyMs?.toLong(),
    link = link.ifEmpty { null },
    sortIndex = sortIndex.toLong(),
    wgAddress = localAddress,
    wgReserved = reserved,
    noises = noises?.let { list ->
        buildJsonArray {
            // Each noise becomes an object with type, packet and delay, and the whole list is
            // stored as one JSON array string.
            for (noise in list) add(buildJsonObject {
                put("type", noise.type)
                put("packet", noise.packet)
                put("delay", noise.delay)
            })
        }.toString()
    },
    wgMtu = mtu?.toLong(),
    allowInsecure = allowInsecure?.let { if (it) 1L else 0L },
    createdAt = now,
    updatedAt = now,
)

/**
 * Reverses toRow. A protocol name matches case-insensitively, and an unknown one falls back to
 * VLESS. alpn splits on commas and drops empty parts, so "h2,,http/1.1" gives [h2, http/1.1] and
 * an empty string gives an empty list.
 */
private fun Servers.toConfig(): VLESSConfig {
    // Uses the default Json, so malformed options text throws here and fails the read or the flow
    // that called it.
    val opts = options?.let { Json.parseToJsonElement(it).jsonObject }
    // Null when there are no options or the name is absent.
    fun option(name: String) = opts?.get(name)?.jsonPrimitive
    return VLESSConfig(
        id = id,
        name = name,
        protocol = ProxyProtocol.entries.find { it.name.equals(protocol, ignoreCase = true) } ?: ProxyProtocol.VLESS,
        address = address,
        port = port.toInt(),
        uuid = uuid,
        password = password,
        encryption = encryption,
        flow = flow,
        alterId = alterId?.toInt(),
        method = method,
        network = network,
        headerType = headerType,
        host = host,
        path = path,
        serviceName = serviceName,
        authority = authority,
        mode = mode,
        extra = extra,
        seed = option("seed")?.contentOrNull,
        quicSecurity = option("quicSecurity")?.contentOrNull,
        quicKey = option("quicKey")?.contentOrNull,
        kcpMtu = option("kcpMtu")?.intOrNull,
        kcpTti = option("kcpTti")?.intOrNull,
        finalmask = finalmask,
        security = security,
        serverName = serverName,
        fingerprint = fingerprint,
        alpn = alpn?.split(",")?.filter { it.isNotEmpty() },
        allowInsecure = allowInsecure?.let { it != 0L },
        pinSHA256 = pinSHA256,
        verifyPeerCertByName = option("verifyPeerCertByName")?.contentOrNull,
        echConfigList = echConfigList,
        publicKey = publicKey,
        shortId = shortId,
        spiderX = spiderX,
        mldsa65Verify = option("mldsa65Verify")?.contentOrNull,
        obfs = obfs,
        obfsPassword = obfsPassword,
        upMbps = upMbps?.toInt(),
        downMbps = downMbps?.toInt(),
        localAddress = wgAddress,
        reserved = wgReserved,
        mtu = wgMtu?.toInt(),
        fragmentPackets = fragmentPackets,
        fragmentLength = fragmentLength,
        fragmentInterval = fragmentInterval,
        noises = noises?.let { text ->
            Json.parseToJsonElement(text).jsonArray.map { element ->
                val noise = element.jsonObject
                // type and packet must be present or getValue throws; a missing delay reads as an
                // empty string.
                VLESSConfig.Noise(
                    type = noise.getValue("type").jsonPrimitive.content,
                    packet = noise.getValue("packet").jsonPrimitive.content,
                    delay = noise["delay"]?.jsonPrimitive?.content ?: "",
                )
            }
        },
        link = link ?: "",
        rawJson = rawJson,
        subscriptionId = subscriptionId,
        subscriptionUrl = subscriptionUrl,
        latencyMs = latencyMs?.toInt(),
        sortIndex = sortIndex.toInt(),
    )
}

// The fields of rarer transports and TLS options share the options column; null when none is set.
private fun VLESSConfig.optionsJson(): String? {
    // A linked map keeps insertion order, so the keys are always written in this fixed order.
    val values = linkedMapOf<String, JsonPrimitive>()
    seed?.let { values["seed"] = JsonPrimitive(it) }
    quicSecurity?.let { values["quicSecurity"] = JsonPrimitive(it) }
    quicKey?.let { values["quicKey"] = JsonPrimitive(it) }
    // kcpMtu and kcpTti are written as JSON numbers and read back with intOrNull.
    kcpMtu?.let { values["kcpMtu"] = JsonPrimitive(it) }
    kcpTti?.let { values["kcpTti"] = JsonPrimitive(it) }
    verifyPeerCertByName?.let { values["verifyPeerCertByName"] = JsonPrimitive(it) }
    mldsa65Verify?.let { values["mldsa65Verify"] = JsonPrimitive(it) }
    // With no option set this gives null and the column stays empty; with only seed set it gives a
    // one-key object.
    return if (values.isEmpty()) null else JsonObject(values).toString()
}
