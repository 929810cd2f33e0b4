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
    suspend fun start2(
        port: Int = 10808,
        path: String,
        useGeoTrimmed: Boolean,
        geoDir: String,
        platformDir: String,
        configPath: String
    ): Result<Unit>
    suspend fun stop()
}
