package llc.itdev.incy.platform

object PlatformInterfaceLister : InterfaceLister {

    /**
     * Chosen once at first use, in the same OS order as OsDetector.
     */
    private val lister: InterfaceLister =
        if (OsDetector.isWindows()) WindowsInterfaces()
        else if (OsDetector.isMac()) MacInterfaces()
        else LinuxInterfaces()

    override fun list(): List<RunningProcess> = lister.list()
}
