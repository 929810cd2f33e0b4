/*
 * Lists running processes through the Windows, Mac or Linux lister, chosen once when the object is
 * first used.
 */
package llc.itdev.incy.platform

object PlatformProcessLister : ProcessLister {

    private val lister: ProcessLister =
        if (OsDetector.isWindows()) WindowsProcessLister()
        else if (OsDetector.isMac()) MacProcessLister()
        else LinuxProcessLister()

    override fun list(): List<RunningProcess> = lister.list()
}
