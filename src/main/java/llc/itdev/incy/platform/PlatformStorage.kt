package llc.itdev.incy.platform

/**
 * Key/value storage that delegates to the [CredentialStore] implementation
 * for the current OS, so callers don't need to know which platform they're
 * running on.
 */
object PlatformStorage : CredentialStore {
    /**
     * Picked once, when the object is first used, and not rechecked per call; any OS that is
     * neither Mac nor Windows gets the Linux store.
     */
    private val delegate: CredentialStore = when {
        OsDetector.isMac() -> MacCredentialStore
        OsDetector.isWindows() -> WindowsCredentialStore
        else -> LinuxCredentialStore
    }

    override fun set(key: String, value: String) = delegate.set(key, value)
    override fun get(key: String): String? = delegate.get(key)
    override fun clear() = delegate.clear()
}
