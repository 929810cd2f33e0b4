package llc.itdev.incy.platform

/** Start at login, turned on and off. */
interface Autostart {
    /**
     * Registers the app to start at login.
     */
    fun enable()
    fun disable()
}
