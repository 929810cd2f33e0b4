/*
 * Supplies the SOCKS5 username and password, reusing the stored pair when both parts are present
 * and otherwise generating a random pair and saving it. The username comes from the first value of
 * a preferences flow, and the password comes from platform storage under "socks5_password".
 */
package llc.itdev.incy.service

import java.security.SecureRandom
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.PlatformStorage

class Socks5CredentialsProvider(
    private val preferences: PreferencesManager
) {
    suspend fun getOrCreateCredentials(): Pair<String, String> {
        val existingUsername = preferences.socks5Username.first()
        // The password counts only if it and the username are both non-empty, so a missing half
        // makes the method regenerate and overwrite both.
        val existingPassword = PlatformStorage.get("socks5_password")?.takeIf { it.isNotEmpty() && existingUsername.isNotEmpty() }

        if (existingUsername.isNotEmpty() && existingPassword != null) {
            return existingUsername to existingPassword
        }

        return generateCredentials()
    }

    /**
     * Always makes a new pair, replacing whatever was stored.
     */
    suspend fun createCredentials(): Pair<String, String> {
        return generateCredentials()
    }

    /**
     * Returns null when either half is missing or empty, and never generates.
     */
    suspend fun readStoredCredentials(): Pair<String, String>? {
        val username = preferences.socks5Username.first()
        val password = PlatformStorage.get("socks5_password")?.takeIf { it.isNotEmpty() && username.isNotEmpty() }
        if (username.isNotEmpty() && password != null) {
            return username to password
        }
        return null
    }

    // Username is stored in preferences, password in the platform secret storage.
    private suspend fun generateCredentials(): Pair<String, String> {
        val random = SecureRandom()
        val usernameEntropy = ByteArray(4)
        val passwordEntropy = ByteArray(16)
        random.nextBytes(usernameEntropy)
        random.nextBytes(passwordEntropy)

        // Four random bytes give 8 hex digits after the "incy_" prefix, and 16 bytes give a
        // 32-digit password.
        val username = "incy_${usernameEntropy.toHex()}"
        val password = passwordEntropy.toHex()

        preferences.setSocks5Username(username)
        PlatformStorage.set("socks5_password", password)
        return username to password
    }

    /**
     * "%02x" prints a negative byte as unsigned, so -1 becomes "ff" and every byte gives exactly
     * two digits.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
