package llc.itdev.incy.platform

// ── Xray process control ──
interface XrayController {
    /**
     * Named companion so extensions can be attached to the interface name.
     */
    companion object Sentinel
    /**
     * Failures come back in the Result, not as exceptions.
     */
    suspend fun start(
        port: Int = 10808,
        serverHost: String,
        fragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?
    ): Result<Unit>
    suspend fun stop()
}
