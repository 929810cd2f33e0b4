/*
 * Stores key/value secrets on macOS as generic passwords through the security command, one
 * keychain item per key under a fixed service name. When security throws or exits nonzero, the
 * value goes to an owner-only file under AppPaths.baseDir/.secrets, and get reads that file
 * whenever the keychain gives nothing. clear moves two legacy plaintext files into the store
 * through set, then deletes them.
 */
package llc.itdev.incy.platform

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object MacCredentialStore : CredentialStore {

    override fun set(key: String, value: String) {
        try {
            // Any existing item for the key is deleted first; its exit code is ignored, so a
            // missing item is not an error.
            ProcessBuilder(
                "security", "delete-generic-password",
                "-s", "llc.itdev.incy", "-a", key
            ).redirectErrorStream(true).start().also { it.waitFor() }

            val p = ProcessBuilder(
                "security", "add-generic-password",
                "-s", "llc.itdev.incy", "-a", key, "-w", value, "-U"
            ).redirectErrorStream(true).start()
            p.waitFor()
            // -U updates an item that still exists; a nonzero exit sends the value to the file.
            if (p.exitValue() != 0) writeFile(key, value)
        } catch (e: Exception) {
            writeFile(key, value)
        }
    }

    override fun get(key: String): String? {
        return try {
            val p = ProcessBuilder(
                "security", "find-generic-password",
                "-s", "llc.itdev.incy", "-a", key, "-w"
            ).redirectErrorStream(true).start()
            val out = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8)).readText().trim()
            // -w prints only the password; a miss, a nonzero exit or empty output falls back to
            // the file.
            if (p.waitFor() == 0 && out.isNotEmpty()) out else readFile(key)
        } catch (e: Exception) { readFile(key) }
    }

    // Moves legacy plaintext files into the keychain
    override fun clear() {
        // Unlike the Linux store, this runs without a keychain check; each file is deleted after
        // set returns, whichever place took the value.
        val hwidFile = File(AppPaths.baseDir, ".hwid")
        if (hwidFile.exists()) {
            hwidFile.readText().trim().takeIf { it.isNotEmpty() }?.let {
                set("hwid", it)
                hwidFile.delete()
            }
        }
        val cacheFile = File(AppPaths.baseDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            cacheFile.readText().trim().takeIf { it.isNotEmpty() }?.let {
                set("premium_cache", it)
                cacheFile.delete()
            }
        }
    }

    /**
     * Each permission is cleared for everyone and granted back to the owner, on every call.
     */
    private fun secretFileFor(key: String): File {
        val dir = File(AppPaths.baseDir, ".secrets")
        dir.mkdirs()
        dir.setReadable(false, false)
        dir.setReadable(true, true)
        dir.setWritable(false, false)
        dir.setWritable(true, true)
        dir.setExecutable(false, false)
        dir.setExecutable(true, true)
        return File(dir, key)
    }

    private fun writeFile(key: String, value: String) {
        try {
            val f = secretFileFor(key)
            f.writeText(value)
            f.setReadable(false, false)
            f.setReadable(true, true)
            f.setWritable(false, false)
            f.setWritable(true, true)
        } catch (e: Exception) { }
    }

    private fun readFile(key: String): String? {
        return try {
            val f = secretFileFor(key)
            if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (e: Exception) { null }
    }
}
