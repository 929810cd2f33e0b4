/*
 * Shows a desktop notification by launching notify-send with the given urgency. It writes a stderr
 * line instead only when the process cannot be started; the process is not waited for.
 */
package llc.itdev.incy.platform

/**
 * Sends desktop notifications via notify-send (fallback to stderr).
 */
object UnixNotifier : Notifier {
    override fun run(title: String, message: String, urgency: String) {
        try {
            ProcessBuilder(
                "notify-send",
                "--urgency=$urgency",
                "--app-name=INCY",
                title,
                message
            ).start()
        } catch (e: Exception) {
            System.err.println("[Notification] $title: $message")
        }
    }
}
