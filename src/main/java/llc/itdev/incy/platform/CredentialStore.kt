/*
 * Contract for storing and reading string values by key, plus clear.
 */
package llc.itdev.incy.platform

interface CredentialStore {
    fun set(key: String, value: String)
    fun get(key: String): String?
    fun clear()
}
