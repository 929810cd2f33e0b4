/*
 * Suspending start and stop; start reports success or failure as a Result.
 */
package llc.itdev.incy.platform

interface TunController {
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
