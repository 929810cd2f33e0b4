package llc.itdev.incy.ui.statistics

/** Auto-update interval of a subscription: chip [label] and length in [millis] (Subscription.updateInterval). */
enum class Interval(val label: String, val millis: Long) {
    INTERVAL_30_MIN("30m", 30 * 60_000L),
    INTERVAL_1_HOUR("1h", 60 * 60_000L),
    INTERVAL_2_HOURS("2h", 2 * 60 * 60_000L),
    INTERVAL_6_HOURS("6h", 6 * 60 * 60_000L),
    INTERVAL_12_HOURS("12h", 12 * 60 * 60_000L),
    INTERVAL_24_HOURS("24h", 24 * 60 * 60_000L),
}
