package llc.itdev.incy.service

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import llc.itdev.incy.platform.PlatformStorage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps a Firebase anonymous-auth session. It tries the cached in-memory token first, then a
 * refresh, then the stored refresh token, and signs up only as a last resort.
 */
class PremiumManager {
    companion object {
        private val FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY"
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = OkHttpClient()

    private var idToken: String? = null
    private var refreshToken: String? = null
    private var userId: String? = null
    private var expiresAt: Long = 0

    // Persists the refresh token and uid so a later start can refresh instead of signing up again.
    private fun saveAuth() {
        val auth = buildJsonObject {
            put("refreshToken", refreshToken)
            put("uid", userId)
        }
        // Stored under "firebase_auth", the key that fetchIdToken reads back.
        PlatformStorage.set("firebase_auth", auth.toString())
    }

    suspend fun fetchIdToken(): String {
        // Every successful path returns the uid, not the idToken.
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
                // A failed refresh or malformed stored JSON falls through to a new sign-up, which
                // creates a new uid.
                if (refreshToken != null) { if (fetchRefreshedToken()) return userId!! }
            } catch (_: Exception) {}
        }
        val body = buildJsonObject { put("returnSecureToken", true) }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=$FIREBASE_API_KEY").post(body).build()
        val response = httpClient.newCall(request).execute()
        // The response is closed before throwing so the connection is released.
        if (!response.isSuccessful) { response.close(); throw Exception("Firebase Auth signUp failed: HTTP ${response.code}") }
        val respBody = response.body?.string() ?: run { response.close(); throw Exception("Empty auth response") }
        val root = json.parseToJsonElement(respBody).jsonObject
        // expiresIn arrives as a string of seconds, so "3600" gives now + 3540 s. A missing or
        // non-numeric value defaults to 3600.
        idToken = root["idToken"]?.jsonPrimitive?.contentOrNull
        userId = root["localId"]?.jsonPrimitive?.contentOrNull
        refreshToken = root["refreshToken"]?.jsonPrimitive?.contentOrNull
        // Treat the token as expired one minute early
        expiresAt = System.currentTimeMillis() + ((root["expiresIn"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L) - 60) * 1000
        saveAuth()
        return userId ?: throw Exception("Firebase Auth: no uid in response")
    }

    private suspend fun fetchRefreshedToken(): Boolean {
        // Every failure, including network and parse errors, yields false rather than throwing, so
        // the caller can move on to the next fallback.
        return try {
            val body = buildJsonObject {
                put("grant_type", "refresh_token")
                put("refresh_token", refreshToken ?: "")
            }.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("https://securetoken.googleapis.com/v1/token?key=$FIREBASE_API_KEY").post(body).build()
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return false }
            val respBody = response.body?.string() ?: run { response.close(); return false }
            val root = json.parseToJsonElement(respBody).jsonObject
            idToken = root["id_token"]?.jsonPrimitive?.contentOrNull
            userId = root["user_id"]?.jsonPrimitive?.contentOrNull
            refreshToken = root["refresh_token"]?.jsonPrimitive?.contentOrNull
            // Treat the token as expired one minute early
            expiresAt = System.currentTimeMillis() + ((root["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L) - 60) * 1000
            saveAuth()
            // Success requires an id_token in the response. All fields are overwritten even when
            // absent.
            idToken != null
        } catch (_: Exception) { false }
    }
}
