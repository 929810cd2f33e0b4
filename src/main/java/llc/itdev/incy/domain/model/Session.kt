package llc.itdev.incy.domain.model

/** One traffic sample of the current connection: rates over the last poll and running totals. */
data class Session(
    val uplinkBytesPerSec: Long = 0,
    val downlinkBytesPerSec: Long = 0,
    val totalUplinkBytes: Long = 0,
    val totalDownlinkBytes: Long = 0,
    /** Epoch milliseconds when the connection came up, or null when not connected. */
    val connectedAt: Long? = null,
)
