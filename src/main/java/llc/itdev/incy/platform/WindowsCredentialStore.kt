/*
 * Keeps secrets as one file per key under a ".secrets" folder in the app data directory, encrypted
 * with Windows DPAPI in CurrentUser scope by launching PowerShell. set encrypts before writing and
 * stores plain text if encryption fails. get decrypts and falls back to the stored text, so
 * encrypted and plain entries can sit side by side. clear migrates the legacy files and encrypts
 * entries still held in plain text. Each DPAPI call starts a separate process and waits up to 10
 * seconds for it.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

object WindowsCredentialStore : CredentialStore {

    override fun set(key: String, value: String) {
        try {
            // If protectWithDpapi returns null, the value is written unencrypted. Any exception is
            // swallowed, so a failed write is silent.
            val encrypted = protectWithDpapi(value) ?: value
            getSecretFile(key).writeText(encrypted)
        } catch (_: Exception) {}
    }

    override fun get(key: String): String? {
        val stored = readSecret(key) ?: return null
        // A stored value that cannot be decrypted is returned exactly as stored, which covers
        // entries written in plain text.
        return unprotectWithDpapi(stored) ?: stored
    }

    // Moves legacy plain files into the store and encrypts entries still kept in plain text
    override fun clear() {
        val oldHwid = File(AppPaths.dataDir, ".hwid")
        if (oldHwid.exists()) {
            val old = oldHwid.readText().trim()
            // Empty legacy files are neither migrated nor deleted.
            if (old.isNotEmpty()) {
                set("hwid", old)
                oldHwid.delete()
            }
        }
        val oldCache = File(AppPaths.dataDir, "premium_config_cache.json")
        if (oldCache.exists()) {
            val old = oldCache.readText().trim()
            if (old.isNotEmpty()) {
                set("premium_cache", old)
                oldCache.delete()
            }
        }
        val secretsDir = File(AppPaths.dataDir, ".secrets")
        if (secretsDir.exists()) {
            secretsDir.listFiles()?.forEach { file ->
                val value = file.readText().trim()
                // A null result from unprotectWithDpapi is taken to mean the entry is still plain
                // text. Such files are rewritten with ciphertext only when encryption succeeds,
                // and are left untouched otherwise.
                if (value.isNotEmpty() && unprotectWithDpapi(value) == null) {
                    protectWithDpapi(value)?.let { file.writeText(it) }
                }
            }
        }
    }

    private fun protectWithDpapi(plain: String): String? {
        return try {
            // The secret travels as base64, so any quotes or other characters in it cannot break
            // out of the single-quoted PowerShell literal.
            val b64 = Base64.getEncoder().encodeToString(plain.toByteArray(Charsets.UTF_8))
            val ps = "Add-Type -AssemblyName System.Security; " +
                "[byte[]]\$bytes = [Convert]::FromBase64String('$b64'); " +
                "[byte[]]\$enc = [System.Security.Cryptography.ProtectedData]::Protect(" +
                "\$bytes, \$null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser); " +
                "[Convert]::ToBase64String(\$enc)"
            val cmd = arrayOf("powershell", "-NoProfile", "-NonInteractive", "-Command", ps)
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // Standard error is merged into this stream, so error text can show up here. The
            // nonzero exit-code check below rejects that output.
            val stdout = process.inputStream.bufferedReader().readText().trim()
            // A result counts only if the process ends within 10 seconds, exits with code 0 and
            // prints something. Otherwise the caller receives null.
            if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 && stdout.isNotEmpty()) stdout
            else null
        } catch (_: Exception) { null }
    }

    private fun unprotectWithDpapi(cipher: String): String? {
        // Only base64 text may go into the quoted PowerShell literal
        if (!cipher.matches(Regex("[A-Za-z0-9+/=]*"))) return null
        return try {
            val ps = "Add-Type -AssemblyName System.Security; " +
                "[byte[]]\$enc = [Convert]::FromBase64String('$cipher'); " +
                "[byte[]]\$dec = [System.Security.Cryptography.ProtectedData]::Unprotect(" +
                "\$enc, \$null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser); " +
                "[System.Text.Encoding]::UTF8.GetString(\$dec)"
            val cmd = arrayOf("powershell", "-NoProfile", "-NonInteractive", "-Command", ps)
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val stdout = process.inputStream.bufferedReader().readText().trim()
            if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 && stdout.isNotEmpty()) stdout
            else null
        } catch (_: Exception) { null }
    }

    /**
     * The key is used directly as the file name. Every read and write recreates the directory if
     * needed and calls lockDownPath on it again.
     */
    private fun getSecretFile(name: String): File {
        val dir = File(AppPaths.dataDir, ".secrets")
        dir.mkdirs()
        OsDetector.lockDownPath(dir.absolutePath, "(OI)(CI)")
        return File(dir, name)
    }

    private fun readSecret(name: String): String? {
        return try {
            val file = getSecretFile(name)
            // A missing file, or one holding only whitespace, counts as no value. Any I/O
            // exception also yields null.
            if (file.exists()) file.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (_: Exception) { null }
    }
}
