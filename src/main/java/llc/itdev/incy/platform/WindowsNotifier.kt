/*
 * Shows a notification as a balloon on the first tray icon already registered; it never adds an
 * icon itself. Urgency "critical" maps to ERROR, "low" maps to INFO and anything else maps to
 * NONE. When there is no tray support or no icon, or the call throws, the message goes to standard
 * error instead.
 */
package llc.itdev.incy.platform

import java.awt.SystemTray
import java.awt.TrayIcon

object WindowsNotifier : Notifier {
    override fun run(title: String, message: String, urgency: String) {
        try {
            if (SystemTray.isSupported()) {
                val tray = SystemTray.getSystemTray()
                val icon = tray.getTrayIcons().firstOrNull()
                if (icon != null) {
                    val messageType = when (urgency) {
                        "critical" -> TrayIcon.MessageType.ERROR
                        "low" -> TrayIcon.MessageType.INFO
                        else -> TrayIcon.MessageType.NONE
                    }
                    icon.displayMessage(title, message, messageType)
                    return
                }
            }
        } catch (_: Exception) {
        }
        System.err.println("[Notification] $title: $message")
    }
}
