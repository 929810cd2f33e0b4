package llc.itdev.incy.platform

fun interface Notifier {
    /**
     * Shows a desktop notification; urgency is notify-send's (low, normal, critical).
     */
    fun run(title: String, message: String, urgency: String)
}
