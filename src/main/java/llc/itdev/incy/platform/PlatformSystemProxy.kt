package llc.itdev.incy.platform

/**
 * System proxy control that delegates to the [ProxyControl] implementation
 * for the current OS.
 */
object PlatformSystemProxy : ProxyControl {
    /**
     * Fixed at first access; every OS other than Mac or Windows falls back to the Linux
     * implementation.
     */
    private val delegate: ProxyControl = when {
        OsDetector.isMac() -> MacSystemProxy
        OsDetector.isWindows() -> WindowsSystemProxy
        else -> LinuxSystemProxy
    }

    override fun enableProxy(port: Int) = delegate.enableProxy(port)
    override fun disableProxy() = delegate.disableProxy()
}
