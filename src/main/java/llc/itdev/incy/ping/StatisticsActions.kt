/*
 * Keeps connection totals for this run of the app by following VpnController's connection state
 * and traffic samples. A session opens when the state turns CONNECTED with none open, and closes
 * on any other state, adding its time and bytes to the finished totals. Both collectors change the
 * shared counters under this object's lock and then call refresh, which rebuilds StatisticsState
 * from those counters.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.service.VpnController

/** Connection statistics of this run of the app. */
data class StatisticsState(
    val currentSession: Session? = null,
    val lastConnectionName: String? = null,
    val lastConnectionTime: Long? = null,
    /** Milliseconds connected, the current session included. */
    val totalDuration: Long = 0,
    val averageSpeed: String = "0 B/s",
)

/** The statistics screen: derived from [VpnController]; Refresh recomputes, Reset forgets the totals. */
class StatisticsActions {
    /**
     * The Default dispatcher runs the collectors on pool threads, which is why every read and
     * write of the counters below takes the object's lock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(StatisticsState())
    val state: StateFlow<StatisticsState> = _state.asStateFlow()

    /**
     * Totals of closed sessions only; refresh adds the open session on top each time.
     */
    private var finishedDuration = 0L
    private var finishedBytes = 0L
    private var sessionStart: Long? = null
    /**
     * Overwritten, not added to, with the latest sample's uplink plus downlink totals.
     */
    private var sessionBytes = 0L
    private var lastName: String? = null
    private var lastTime: Long? = null

    init {
        scope.launch {
            VpnController.connectionState.collect { connectionState ->
                synchronized(this@StatisticsActions) {
                    // A repeated CONNECTED while a session is open changes nothing, so the start
                    // time is not moved.
                    if (connectionState == ConnectionState.CONNECTED && sessionStart == null) {
                        sessionStart = System.currentTimeMillis()
                        lastName = VpnController.currentConfig.value?.displayName()
                        lastTime = sessionStart
                    } else if (connectionState != ConnectionState.CONNECTED && sessionStart != null) {
                        finishedDuration += System.currentTimeMillis() - sessionStart!!
                        finishedBytes += sessionBytes
                        sessionStart = null
                        sessionBytes = 0
                    }
                }
                refresh()
            }
        }
        scope.launch {
            VpnController.trafficStats.collect { session ->
                synchronized(this@StatisticsActions) {
                    // Samples that arrive with no open session are ignored, so they never reach
                    // the totals.
                    if (sessionStart != null) sessionBytes = session.totalUplinkBytes + session.totalDownlinkBytes
                }
                refresh()
            }
        }
    }

    /** Recomputes the statistics. */
    fun refresh() = synchronized(this) {
        val now = System.currentTimeMillis()
        // Example: 60,000 ms finished plus a session started 30,000 ms ago, with 9,000,000 bytes
        // in all, gives 90,000 ms and 9,000,000 × 1000 / 90,000 = 100,000 B/s, shown as "97.7
        // KB/s".
        val duration = finishedDuration + (sessionStart?.let { now - it } ?: 0L)
        val bytes = finishedBytes + sessionBytes
        _state.value = StatisticsState(
            currentSession = if (sessionStart != null) VpnController.trafficStats.value else null,
            lastConnectionName = lastName,
            lastConnectionTime = lastTime,
            totalDuration = duration,
            averageSpeed = formatSpeed(if (duration > 0) bytes * 1000 / duration else 0),
        )
    }

    /** Forgets the totals and the last connection; a running session starts counting anew. */
    fun reset() {
        synchronized(this) {
            finishedDuration = 0
            finishedBytes = 0
            lastName = null
            lastTime = null
            if (sessionStart != null) {
                // A running session restarts its clock now and is named again as the last
                // connection, so the screen keeps showing it.
                sessionStart = System.currentTimeMillis()
                lastName = VpnController.currentConfig.value?.displayName()
                lastTime = sessionStart
            }
        }
        refresh()
    }

    private fun formatSpeed(bytesPerSecond: Long): String = when {
        // 1 shl 20 is 1,048,576 and 1 shl 10 is 1,024, so 2,097,152 B/s prints "2.0 MB/s" and 500
        // prints "500 B/s"; format uses the default locale's decimal mark.
        bytesPerSecond >= 1 shl 20 -> "%.1f MB/s".format(bytesPerSecond / 1048576.0)
        bytesPerSecond >= 1 shl 10 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
        else -> "$bytesPerSecond B/s"
    }
}
