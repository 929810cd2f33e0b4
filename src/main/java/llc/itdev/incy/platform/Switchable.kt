package llc.itdev.incy.platform

/** Something that can be started and stopped. */
interface Switchable {
    /**
     * Starts the implementation's work.
     */
    fun start()
    fun stop()
}
