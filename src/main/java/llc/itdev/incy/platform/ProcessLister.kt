package llc.itdev.incy.platform

fun interface ProcessLister {
    /**
     * Lists running processes, one per executable.
     */
    fun list(): List<RunningProcess>
}
