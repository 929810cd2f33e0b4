/*
 * Forwards each notification to the Windows notifier on Windows and to the Unix notifier on every
 * other system.
 */
package llc.itdev.incy.platform

object PlatformNotifier : Notifier {
    private val notifier: Notifier =
        if (OsDetector.isWindows()) WindowsNotifier
        else UnixNotifier

    override fun run(title: String, message: String, urgency: String) {
        notifier.run(title, message, urgency)
    }
}
