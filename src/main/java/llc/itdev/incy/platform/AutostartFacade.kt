package llc.itdev.incy.platform

/**
 * Facade for autostart management.
 * Routes to LinuxAutostart or WindowsAutostartManager based on current OS.
 */
object AutostartFacade : Autostart {
    /**
     * Every OS other than Windows, including macOS, goes to LinuxAutostart.
     */
    private val delegate: Autostart = when {
        OsDetector.isWindows() -> WindowsAutostartManager
        else -> LinuxAutostart
    }
    override fun enable() = delegate.enable()
    override fun disable() = delegate.disable()
}
