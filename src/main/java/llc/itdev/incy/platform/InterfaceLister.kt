package llc.itdev.incy.platform

fun interface InterfaceLister {
    /**
     * Lists the machine's network interfaces.
     */
    fun list(): List<RunningProcess>
}
