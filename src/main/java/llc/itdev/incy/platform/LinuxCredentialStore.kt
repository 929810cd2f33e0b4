/*
 * Stores key/value secrets for the app on Linux, in the desktop keyring through the secret-tool
 * command when it is on the PATH, or as one owner-only file per key under
 * AppPaths.baseDir/.secrets otherwise. Whether secret-tool exists is checked once and cached, so
 * every call in the process sees the same answer. A keyring store that fails writes the file
 * instead, and get reads the file whenever the keyring gives nothing, so values in either place
 * are found.
 */
package llc.itdev.incy.platform

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object LinuxCredentialStore : CredentialStore {

    // Probed once, on first use
    private val secretToolAvailable: Boolean by lazy { hasSecretToolBinary() }

    private fun isSecretToolAvailable(): Boolean = secretToolAvailable

    /**
     * Writes to one place only; with secret-tool present, the file is written only when the
     * keyring store fails.
     */
    override fun set(key: String, value: String) {
        if (isSecretToolAvailable()) {
            storeWithSecretTool(key, value)
        } else {
            storeInFile(key, value)
        }
    }

    override fun get(key: String): String? {
        if (isSecretToolAvailable()) {
            // A keyring miss, a nonzero exit or empty output falls through to the file, which
            // covers values written there by the fallback in storeWithSecretTool.
            lookupWithSecretTool(key)?.let { return it }
        }
        return readFromFile(key)
    }

    // Moves legacy plaintext files into the keyring
    override fun clear() {
        // Without secret-tool the legacy files stay where they are; otherwise each is deleted
        // after its store call returns, whichever place took the value.
        if (!isSecretToolAvailable()) return
        val hwidFile = File(AppPaths.baseDir, ".hwid")
        if (hwidFile.exists()) {
            hwidFile.readText().trim().takeIf { it.isNotEmpty() }?.let {
                storeWithSecretTool("hwid", it)
                hwidFile.delete()
            }
        }
        val cacheFile = File(AppPaths.baseDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            cacheFile.readText().trim().takeIf { it.isNotEmpty() }?.let {
                storeWithSecretTool("premium_cache", it)
                cacheFile.delete()
            }
        }
    }

    private fun hasSecretToolBinary(): Boolean {
        return try {
            // which exits 0 only when secret-tool is found on the PATH; a failure to start which
            // also counts as absent.
            val p = ProcessBuilder("which", "secret-tool")
                .redirectErrorStream(true)
                .start()
            p.waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }

    private fun storeWithSecretTool(key: String, value: String) {
        try {
            val p = ProcessBuilder(
                "secret-tool", "store", "--label", "INCY $key",
                "application", "llc.itdev.incy", "key", key
            ).redirectErrorStream(true).start()
            // secret-tool store reads the secret from stdin, so the value never appears among the
            // process arguments. Closing the stream ends the input. A failed store, such as one
            // with no keyring daemon running, falls back to the file like an exception does.
            p.outputStream.use { it.write(value.toByteArray(Charsets.UTF_8)); it.flush() }
            if (p.waitFor() != 0) storeInFile(key, value)
        } catch (e: Exception) {
            storeInFile(key, value)
        }
    }

    private fun lookupWithSecretTool(key: String): String? {
        return try {
            val p = ProcessBuilder(
                "secret-tool", "lookup", "application", "llc.itdev.incy", "key", key
            ).redirectErrorStream(true).start()
            val out = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8)).readText().trim()
            // Both a zero exit and non-empty output are needed for a hit, so a blank stored value
            // reads as null.
            if (p.waitFor() == 0 && out.isNotEmpty()) out else null
        } catch (e: Exception) { null }
    }

    private fun secretFileFor(key: String): File {
        val dir = File(AppPaths.baseDir, ".secrets")
        // Each permission is cleared for everyone, then granted back to the owner only; this runs
        // on every read and write, so the directory is re-narrowed each time.
        dir.mkdirs()
        dir.setReadable(false, false)
        dir.setReadable(true, true)
        dir.setWritable(false, false)
        dir.setWritable(true, true)
        dir.setExecutable(false, false)
        dir.setExecutable(true, true)
        return File(dir, key)
    }

    private fun storeInFile(key: String, value: String) {
        try {
            val f = secretFileFor(key)
            // After the write, the file is made readable and writable by its owner only.
            f.writeText(value)
            f.setReadable(false, false)
            f.setReadable(true, true)
            f.setWritable(false, false)
            f.setWritable(true, true)
        } catch (e: Exception) { }
    }

    private fun readFromFile(key: String): String? {
        return try {
            val f = secretFileFor(key)
            // The content is trimmed, and a blank file reads as null, the same as a missing one.
            if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (e: Exception) { null }
    }
}
