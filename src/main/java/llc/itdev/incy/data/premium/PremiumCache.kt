/*
 * Keeps an in-memory map of subscription configs keyed by host, restores it from persistent
 * storage at construction and writes it back whenever it changes. fetchConfig hashes the host and
 * requests the config over HTTP on the IO dispatcher. When the response is flagged as encrypted,
 * it decrypts the body with AES-GCM using a key derived from the host. Configs with active premium
 * are cached and inactive ones are removed. A 503 reply falls back to any cached config, and every
 * other failure comes back as Result.failure.
 */
package llc.itdev.incy.data.premium

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.SubscriptionConfigResponse
import llc.itdev.incy.platform.PlatformStorage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PremiumCache {
    private val json = Json { 
        ignoreUnknownKeys = true 
    }
    
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    /**
     * Maps each host string to its last active config; getCachedConfig reads from this map and
     * saveCache persists it.
     */
    private val configs = mutableMapOf<String, SubscriptionConfig>()
    
    init {
        // Load cached configs from persistent storage
        try {
            val raw = PlatformStorage.get("premium_cache")
            if (raw == null) {
                System.err.println("[PremiumCache] No cached premium configs found")
            } else {
                // The stored value may be hex-encoded UTF-8 text
                val decodedRaw = if (raw.matches(Regex("^[0-9a-fA-F]+$")) && raw.length > 10) {
                    try {
                        // Each pair of hex digits becomes one byte; any parse failure falls back
                        // to the raw text.
                        val bytes = raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        String(bytes, Charsets.UTF_8)
                    } catch (e: Exception) {
                        raw
                    }
                } else {
                    raw
                }
                
                // The stored format is a JSON object of host to config-JSON string, as written by
                // saveCache; if this outer parse fails, the outer catch logs it and the map stays
                // empty.
                val cached = json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    decodedRaw
                )
                for ((host, configJson) in cached) {
                    // Entries that fail to parse are dropped one at a time, so a single bad config
                    // does not discard the rest.
                    try {
                        configs[host] = json.decodeFromString(SubscriptionConfig.serializer(), configJson)
                    } catch (e: Exception) {
                        // Skip invalid cached configs
                    }
                }
                System.err.println("[PremiumCache] Loaded ${configs.size} cached premium configs: ${configs.keys}")
            }
        } catch (e: Exception) {
            System.err.println("[PremiumCache] Failed to load cache: ${e.message}")
        }
    }
    
    /**
     * Fetch premium config from API using subscription URL host hash
     */
    suspend fun fetchConfig(host: String, hwid: String?): Result<SubscriptionConfig> {
        return try {
            val config = withContext(Dispatchers.IO) {
                // Only the SHA-256 hex of the lowercased host is put in the query, not the host
                // itself.
                val hostHash = sha256Hex(host)
                val baseUrl = "https://config.vendor.example/api/subscription/config"
                // hwid is URL-encoded and appended only when it is non-null and non-empty.
                val urlWithHwid = if (!hwid.isNullOrEmpty()) {
                    "$baseUrl?h=$hostHash&hwid=${URLEncoder.encode(hwid, "UTF-8")}"
                } else {
                    "$baseUrl?h=$hostHash"
                }
                
                val request = Request.Builder()
                    .url(urlWithHwid)
                    .get()
                    .build()
                
                val response = httpClient.newCall(request).execute()
                
                // The response is closed before throwing so the connection is released;
                // HttpStatusException carries the status code that the 503 fallback below
                // inspects.
                if (!response.isSuccessful) {
                    val code = response.code
                    val message = response.message
                    response.close()
                    throw HttpStatusException(code, "HTTP $code: $message")
                }
                
                val body = response.body ?: run {
                    response.close()
                    throw Exception("Empty response body")
                }
                
                // string() reads the whole body and closes it.
                val responseText = body.string()
                val responseJson = JSONObject(responseText)
                
                // When "encrypted" is true, the iv, data and tag fields are required (getString
                // throws if any is missing), and the decrypted text is then parsed exactly like a
                // plain response.
                val finalText = if (responseJson.optBoolean("encrypted", false)) {
                    decryptPayload(
                        responseJson.getString("iv"),
                        responseJson.getString("data"),
                        responseJson.getString("tag"),
                        host
                    )
                } else {
                    responseText
                }
                
                val parsed = json.decodeFromString(SubscriptionConfigResponse.serializer(), finalText)
                // A reply that parses but reports isSuccess false becomes a failure with the
                // server's error text, or "Unknown error" if there is none.
                if (!parsed.isSuccess) {
                    throw Exception(parsed.error ?: "Unknown error")
                }
                parsed.config
            }
            // Check if config subscription has expired
            if (!config.isPremiumActive) {
                // Premium expired, remove from cache
                removeConfig(host)
            } else {
                // Cache valid config
                configs[host] = config
                // Both branches persist the change (removeConfig also saves), so the stored copy
                // follows the map.
                saveCache()
            }
            // Success is returned for inactive configs too, so callers must check isPremiumActive
            // themselves.
            Result.success(config)
        } catch (error: HttpStatusException) {
            // 503 = service unavailable - use cached config if there is one
            if (error.code == 503) {
                // Only a 503 with a cached entry turns into success; a 503 with no entry, or any
                // other status, is returned as failure and the cache is left unchanged.
                val cached = getCachedConfig(host)
                if (cached != null) {
                    return Result.success(cached)
                }
            }
            
            // Other HTTP errors are returned without touching the cache
            Result.failure(error)
        } catch (error: Exception) {
            // Network, parse and decryption errors end up here and are returned without touching
            // the cache.
            Result.failure(error)
        }
    }
    
    /**
     * Get cached config for host
     */
    fun getCachedConfig(host: String): SubscriptionConfig? {
        return configs[host]
    }
    
    /**
     * Remove config from cache
     */
    fun removeConfig(host: String) {
        // Removing a host that is not present still rewrites storage.
        configs.remove(host)
        saveCache()
    }
    
    class HttpStatusException(val code: Int, message: String) : Exception(message)
    
    /**
     * Save cache to persistent storage
     */
    private fun saveCache() {
        /**
         * Each config is serialized to its own JSON string first, so the stored value is a
         * string-to-string map that init can read back entry by entry.
         */
        try {
            // Convert SubscriptionConfig objects to JSON strings for saving
            val serialized = configs.mapValues { (_, config) ->
                json.encodeToString(SubscriptionConfig.serializer(), config)
            }
            PlatformStorage.set("premium_cache", json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                serialized
            ))
        } catch (e: Exception) {
            // Cache write failures are ignored
        }
    }
    
    /**
     * Lowercasing with Locale.ROOT makes the hash independent of host casing; the output is 64
     * lowercase hex characters, two for each byte of the 32-byte digest.
     */
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * The key is the SHA-256 of the lowercased host with a fixed prefix, which gives a 32-byte
     * AES-256 key.
     */
    private fun decryptPayload(iv: String, data: String, tag: String, host: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("vendor:${host.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8))
        val key = SecretKeySpec(digest, "AES")
        val ivBytes = Base64.getDecoder().decode(iv)
        // Java's GCM decryption expects the tag appended to the ciphertext, so the separately sent
        // tag is joined after the data; a tag mismatch makes doFinal throw, which fetchConfig
        // returns as failure.
        val ciphertextAndTag = Base64.getDecoder().decode(data) + Base64.getDecoder().decode(tag)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is fixed at 128 bits, so the tag field must decode to 16 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, ivBytes))
        return String(cipher.doFinal(ciphertextAndTag), Charsets.UTF_8)
    }

    companion object {
        /**
         * Extract the host part of a URL, or null if it cannot be parsed
         */
        @JvmStatic
        fun extractHost(url: String): String? {
            return try {
                // URI.host is null for input without an authority, such as a relative path, so
                // null can mean "no host" as well as a parse error.
                URI(url).host
            } catch (e: Exception) {
                null
            }
        }
    }
}
