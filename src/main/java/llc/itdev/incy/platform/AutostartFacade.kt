package llc.itdev.incy.platform

/**
 * Facade for autostart management.
 * Routes to LinuxAutostart or WindowsAutostartManager based on current OS.
 */
object AutostartFacade : Switchable {
    /**
     * Every OS other than Windows, including macOS, goes to LinuxAutostart.
     */
    private val delegate: Switchable = when {
        OsDetector.isWindows() -> WindowsAutostartManager
        else -> LinuxAutostart
    }
    override fun start() = delegate.start()
    override fun stop() = delegate.stop()
}
