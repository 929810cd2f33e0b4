/*
 * Registers this machine as a device document in Firestore and ties that document to a Firebase
 * anonymous account. updateDevice signs in, writes the device profile and records the account as
 * lastSyncedUid. updateLastActive and checkSubscription act only while the uid from a fresh
 * sign-in still equals that value. checkSubscription reads the document, mirrors its sync flag
 * into needsSync, and turns pending notification fields into a published provider message before
 * deleting them. Session tokens live in instance fields and are persisted through PlatformStorage,
 * so a later run can refresh the session instead of signing up again.
 */
package llc.itdev.incy.service

import java.io.File
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformStorage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps this device's Firestore document, keyed by its hardware id, in step with the signed-in
 * account, and polls it for subscription sync flags and provider notifications.
 *
 * The sign-in is a Firebase anonymous-auth session. It tries the cached in-memory token first, then
 * a refresh, then the stored refresh token, and signs up only as a last resort.
 */
class PremiumManager {

    /**
     * Becomes true after a successful updateDevice PATCH; no shown code sets it back to false.
     */
    private val _premium = MutableStateFlow(false)
    val premium: StateFlow<Boolean> = _premium.asStateFlow()

    /**
     * Holds the subscriptionNeedsSync flag from the last document that checkSubscription read
     * successfully.
     */
    private val _needsSync = MutableStateFlow(false)
    val needsSync: StateFlow<Boolean> = _needsSync.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, so the first access runs readHardwareId, which may start an OS process and block until
     * it exits; later accesses reuse the value.
     */
    private val hwid: String by lazy { readHardwareId() }
    /**
     * idToken, userId, refreshToken and expiresAt form the session that fetchIdToken,
     * fetchRefreshedToken and refreshSession overwrite together.
     */
    private var idToken: String? = null
    private var userId: String? = null

    private var refreshToken: String? = null
    private var expiresAt: Long = 0L
    /**
     * Stays null until updateDevice has signed in; while it is null, updateLastActive and
     * checkSubscription return at once without any network call.
     */
    private var lastSyncedUid: String? = null

    val hwidValue: String get() = hwid

    suspend fun updateLastActive(): Result<Unit> = withContext(Dispatchers.IO) {
        // With no synced account there is nothing to report, so this counts as success rather than
        // failure.
        val syncedUid = lastSyncedUid ?: return@withContext Result.success(Unit)
        try {
            val uid = ensureSignedIn()
            // Only report activity for the account this device was last synced with
            if (uid != syncedUid) return@withContext Result.success(Unit)

            val fields = buildJsonObject { put("lastActive", timestampValue()) }
            val body = buildJsonObject { put("fields", fields) }
            // The update mask names only lastActive, so the PATCH leaves every other field of the
            // document untouched.
            val url = "$baseUrl/devices/$hwid?key=$apiKey&updateMask.fieldPaths=lastActive"

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $idToken")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).execute().close()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateDevice(subscriptionDomain: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val uid = ensureSignedIn()
            // Recorded as soon as sign-in succeeds, before the PATCH, so a failed write still
            // enables the later activity and subscription calls for this uid.
            lastSyncedUid = uid
            val hwidVal = hwid
            val fields = buildJsonObject {
                put("hwid", fieldString(hwidVal))
                // The hash is SHA-256 of the raw id as 64 lowercase hex characters, with no case
                // folding, unlike hashDomain.
                put("hwidHash", fieldString(hashHwid(hwidVal)))
                put("uid", fieldString(uid))
                put("platform", fieldString(
                    when {
                        OsDetector.isMac() -> "macos"
                        OsDetector.isWindows() -> "windows"
                        else -> "linux"
                    },
                ))
                put("appVersion", fieldString("2.0.8"))
                put("osVersion", fieldString(System.getProperty("os.version") ?: "unknown"))
                put("locale", fieldString(Locale.getDefault().language))
                // For example, os.name Linux and os.arch amd64 give "Linux amd64"; a missing arch
                // leaves a trailing space that trim removes.
                put("deviceModel", fieldString("${System.getProperty("os.name") ?: "Desktop"} ${System.getProperty("os.arch") ?: ""}".trim()))
                // Only a hash of the domain is stored, so the document never holds the domain
                // itself.
                put("subscriptionDomainHash", fieldString(hashDomain(subscriptionDomain)))
                put("lastActive", timestampValue())
                put("subscriptionNeedsSync", booleanValue(false))
            }

            val body = buildJsonObject { put("fields", fields) }
            // Each listed path is overwritten; fields outside the mask, such as pending
            // notification fields, keep their current values.
            val url = "$baseUrl/devices/$hwid?key=$apiKey" +
                "&updateMask.fieldPaths=hwid" +
                "&updateMask.fieldPaths=hwidHash" +
                "&updateMask.fieldPaths=uid" +
                "&updateMask.fieldPaths=platform" +
                "&updateMask.fieldPaths=appVersion" +
                "&updateMask.fieldPaths=osVersion" +
                "&updateMask.fieldPaths=locale" +
                "&updateMask.fieldPaths=deviceModel" +
                "&updateMask.fieldPaths=subscriptionDomainHash" +
                "&updateMask.fieldPaths=lastActive" +
                "&updateMask.fieldPaths=subscriptionNeedsSync"

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $idToken")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            val isSuccess = response.isSuccessful
            // The body is read before close because it cannot be read once the response is closed;
            // the status code stays available afterwards.
            val responseBody = if (!isSuccess) response.body?.string() else null
            response.close()

            if (isSuccess) {
                _premium.value = true
                Result.success(Unit)
            } else {
                Result.failure(Exception("Firestore HTTP ${response.code}: $responseBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendDeviceUpdate(uid: String, map: Map<String, Any>? = null): Result<Unit> =
        updateLastActive()

    suspend fun checkSubscription(): Result<Boolean> = withContext(Dispatchers.IO) {
        // Unlike updateDevice, this method reports every problem as Result.success(false), so
        // callers cannot tell an error from a sync that is not needed.
        val syncedUid = lastSyncedUid ?: return@withContext Result.success(false)
        try {
            val uid = ensureSignedIn()
            // A different uid means the session was replaced, for example by a new anonymous
            // sign-up, so the document is not read until updateDevice links the new account.
            if (uid != syncedUid) return@withContext Result.success(false)

            val url = "$baseUrl/devices/$hwid?key=$apiKey"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $idToken")
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.success(false)
            }

            val responseBody = response.body?.string() ?: run {
                response.close()
                return@withContext Result.success(false)
            }
            val doc = json.parseToJsonElement(responseBody).jsonObject
            val fields = doc["fields"]?.jsonObject ?: return@withContext Result.success(false)

            // Firestore REST wraps each value by type, for example {"booleanValue": true}; a
            // missing field or a non-boolean value reads as false.
            val needsSync = fields["subscriptionNeedsSync"]?.jsonObject?.get("booleanValue")
                ?.jsonPrimitive?.booleanOrNull ?: false
            _needsSync.value = needsSync

            // Check for pending provider notification
            val pendingTitle = fields["pendingNotificationTitle"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull
            val pendingBody = fields["pendingNotificationBody"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull

            // A notification is published only when both the title and the body are present; the
            // URL and button name may be null.
            if (pendingTitle != null && pendingBody != null) {
                val pendingUrl = fields["pendingNotificationUrl"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull
                val pendingUrlButtonName = fields["pendingNotificationUrlButtonName"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull
                // A missing or unparsable integerValue gives a forceTimer of 0.
                val pendingForceTimer = fields["pendingNotificationForceTimer"]?.jsonObject?.get("integerValue")?.jsonPrimitive?.intOrNull ?: 0
                ProviderMessageStore.publish(
                    ProviderMessage(
                        title = pendingTitle,
                        body = pendingBody,
                        url = pendingUrl,
                        urlButtonName = pendingUrlButtonName,
                        forceTimer = pendingForceTimer,
                    ),
                )
                // Runs after publish, so the same message is not published again by the next poll
                // unless this delete fails.
                clearPendingNotification()
            }

            Result.success(needsSync)
        } catch (_: Exception) {
            Result.success(false)
        }
    }

    // Returns the uid of the signed-in account, refreshing the session when the token is missing or expired
    private suspend fun ensureSignedIn(): String = withContext(Dispatchers.IO) {
        // expiresAt starts at 0, so the first call always goes through fetchIdToken.
        if (idToken == null || System.currentTimeMillis() >= expiresAt) {
            // fetchIdToken is entered only when its own fast path would fail, so it goes straight
            // to a refresh or a sign-up.
            fetchIdToken()
        }
        // A failed sign-up throws from fetchIdToken; every caller catches this and turns it into a
        // Result.
        userId ?: throw IllegalStateException("Not signed in")
    }

    // Restores the session persisted by saveAuthState
    suspend fun refreshSession(): Unit = withContext(Dispatchers.IO) {
        // With nothing stored, the in-memory session is left as it is.
        val saved = PlatformStorage.get("firebase_auth") ?: return@withContext
        // A malformed stored value throws out of this method; fetchIdToken instead ignores the
        // same parse error.
        val state = json.parseToJsonElement(saved).jsonObject
        userId = state["uid"]?.jsonPrimitive?.contentOrNull
        // idToken and expiresAt are not restored, so the next ensureSignedIn refreshes the session
        // using this refresh token.
        refreshToken = state["refreshToken"]?.jsonPrimitive?.contentOrNull
    }

    private suspend fun clearPendingNotification() {
        try {
            val fieldPaths = listOf(
                "pendingNotificationTitle",
                "pendingNotificationBody",
                "pendingNotificationAt",
                "pendingNotificationUrl",
                "pendingNotificationUrlButtonName",
                "pendingNotificationForceTimer",
            )
            // Yields
            // "updateMask.fieldPaths=pendingNotificationTitle&updateMask.fieldPaths=pendingNotificationBody…",
            // one entry per path.
            val updateMask = fieldPaths.joinToString("&") { "updateMask.fieldPaths=$it" }
            val url = "$baseUrl/devices/$hwid?key=$apiKey&$updateMask"
            // An empty fields object with these paths in the mask makes Firestore delete the
            // listed fields from the document.
            val body = buildJsonObject { put("fields", buildJsonObject { }) }
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $idToken")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            // Failure is only logged, since the message has already been published.
            AppLogger.warn("PremiumManager", "Failed to clear pending notification: ${e.message}")
        }
    }

    private fun readHardwareId(): String {
        // A stored id wins, so the value stays the same across runs even when it was generated at
        // random.
        PlatformStorage.get("hwid")?.let { return it }

        if (OsDetector.isMac()) {
            try {
                val result = ProcessBuilder("sysctl", "-n", "kern.uuid")
                    .redirectErrorStream(true)
                    .start()
                val uuid = result.inputStream.bufferedReader().readText().trim()
                result.waitFor()
                // Output without a dash is treated as unusable, and the method falls through to a
                // random UUID.
                if (uuid.isNotEmpty() && uuid.contains("-")) {
                    PlatformStorage.set("hwid", uuid)
                    return uuid
                }
            } catch (_: Exception) {}
        } else if (OsDetector.isWindows()) {
            try {
                val result = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true)
                    .start()
                val output = result.inputStream.bufferedReader().readText()
                result.waitFor()
                val line = output.lines().firstOrNull { it.contains("MachineGuid") }
                // From a line such as "MachineGuid    REG_SZ    abc-123", the text after REG_SZ is
                // trimmed to "abc-123".
                val guid = line?.substringAfter("REG_SZ")?.trim()
                if (!guid.isNullOrEmpty()) {
                    PlatformStorage.set("hwid", guid)
                    return guid
                }
            } catch (_: Exception) {}
        } else {
            try {
                val machineId = File("/etc/machine-id")
                if (machineId.exists()) {
                    val id = machineId.readText().trim()
                    PlatformStorage.set("hwid", id)
                    return id
                }
            } catch (_: Exception) {}
            // Tried only when /etc/machine-id is missing or cannot be read.
            try {
                val machineId = File("/var/lib/dbus/machine-id")
                if (machineId.exists()) {
                    val id = machineId.readText().trim()
                    PlatformStorage.set("hwid", id)
                    return id
                }
            } catch (_: Exception) {}
        }

        // Used when no OS source produced an id; it is stored, so later runs return it from
        // PlatformStorage.
        val uuid = UUID.randomUUID().toString()
        PlatformStorage.set("hwid", uuid)
        return uuid
    }

    /**
     * These helpers build Firestore REST typed-value objects such as {"stringValue": "..."}.
     */
    private fun fieldString(value: String) = buildJsonObject { put("stringValue", value) }
    /**
     * Instant.toString gives the ISO-8601 UTC form that timestampValue accepts.
     */
    private fun timestampValue() = buildJsonObject { put("timestampValue", java.time.Instant.now().toString()) }
    private fun booleanValue(value: Boolean) = buildJsonObject { put("booleanValue", false) }

    /**
     * Lowercasing first makes "Example.com" and "example.com" give the same 64-character hex hash.
     */
    private fun hashDomain(domain: String): String {
        val bytes = java.security.MessageDigest.getInstance("SHA-256")
            .digest(domain.lowercase().toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hashHwid(hwid: String): String {
        val bytes = java.security.MessageDigest.getInstance("SHA-256")
            .digest(hwid.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Both values are needed to resume a session; idToken is never stored, so a restored session
     * always starts with a refresh.
     */
    private fun saveAuthState() {
        val uid = userId ?: return
        val rt = refreshToken ?: return
        PlatformStorage.set("firebase_auth", buildJsonObject {
            put("uid", uid)
            put("refreshToken", rt)
        }.toString())
    }

    /**
     * Tries four sources in order: the unexpired in-memory token, a refresh with the in-memory
     * refresh token, a refresh with the stored refresh token, and finally a new anonymous sign-up.
     */
    suspend fun fetchIdToken(): String {
        if (userId != null && idToken != null && System.currentTimeMillis() < expiresAt) return userId!!
        if (refreshToken != null) {
            if (fetchRefreshedToken()) return userId!!
        }
        val cachedAuth = PlatformStorage.get("firebase_auth")
        if (cachedAuth != null) {
            try {
                val root = json.parseToJsonElement(cachedAuth).jsonObject
                refreshToken = root["refreshToken"]?.jsonPrimitive?.contentOrNull
                userId = root["uid"]?.jsonPrimitive?.contentOrNull
                // If this refresh fails, control falls through to sign-up, which creates a new uid
                // that no longer equals lastSyncedUid.
                if (refreshToken != null) { if (fetchRefreshedToken()) return userId!! }
            } catch (_: Exception) {}
        }
        val body = buildJsonObject { put("returnSecureToken", true) }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=$apiKey").post(body).build()
        val response = httpClient.newCall(request).execute()
        // The status code is read after close, which works because the Response object keeps it.
        if (!response.isSuccessful) { response.close(); throw Exception("Firebase Auth signUp failed: HTTP ${response.code}") }
        val respBody = response.body?.string() ?: run { response.close(); throw Exception("Empty auth response") }
        val root = json.parseToJsonElement(respBody).jsonObject
        idToken = root["idToken"]?.jsonPrimitive?.contentOrNull
        userId = root["localId"]?.jsonPrimitive?.contentOrNull
        refreshToken = root["refreshToken"]?.jsonPrimitive?.contentOrNull
        // Treat the token as expired one minute early
        expiresAt = System.currentTimeMillis() + ((root["expiresIn"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L) - 60) * 1000
        saveAuthState()
        return userId ?: throw Exception("Firebase Auth: no uid in response")
    }

    /**
     * The token endpoint returns snake_case keys (id_token, user_id), unlike signUp's camelCase
     * keys.
     */
    private suspend fun fetchRefreshedToken(): Boolean {
        return try {
            val body = buildJsonObject {
                put("grant_type", "refresh_token")
                put("refresh_token", refreshToken ?: "")
            }.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("https://securetoken.googleapis.com/v1/token?key=$apiKey").post(body).build()
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return false }
            val respBody = response.body?.string() ?: run { response.close(); return false }
            val root = json.parseToJsonElement(respBody).jsonObject
            idToken = root["id_token"]?.jsonPrimitive?.contentOrNull
            userId = root["user_id"]?.jsonPrimitive?.contentOrNull
            refreshToken = root["refresh_token"]?.jsonPrimitive?.contentOrNull
            // Treat the token as expired one minute early
            expiresAt = System.currentTimeMillis() + ((root["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L) - 60) * 1000
            saveAuthState()
            // Success depends on an id token being present; any exception counts as failure, so
            // fetchIdToken moves on to its next source.
            idToken != null
        } catch (_: Exception) { false }
    }

    companion object {
        /**
         * Loaded once for the class from the classpath resource; if the resource is absent, the
         * defaults below are used.
         */
        private val firebaseConfig = Properties().apply {
            PremiumManager::class.java.getResourceAsStream("/firebase.properties")?.use { load(it) }
        }
        private val projectId = firebaseConfig.getProperty("firebase.projectId", "")
        private val apiKey = firebaseConfig.getProperty("firebase.apiKey", "")
        /**
         * The device documents sit under "/devices" relative to this base URL.
         */
        private val baseUrl = "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents"
    }
}
