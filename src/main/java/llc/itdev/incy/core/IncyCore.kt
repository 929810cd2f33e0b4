/*
 * Loads the Incycore native library through JNA once, then forwards Kotlin calls to it for memory
 * tuning, geo asset selection, MPH cache, Xray, tun2socks, combined VPN, traffic stats, pinging
 * and version info. init must succeed before any method that goes through requireLib, which throws
 * IllegalStateException while lib is null. The status, stats, releaseMemory and version methods
 * use lib?. instead and return defaults. Every native call here that returns a Pointer goes
 * through extractAndFree, which copies the C string into a Kotlin String and frees the native
 * buffer, so callers only see String? values. Asset directory paths are converted to 8.3 short
 * form on Windows.
 */
package llc.itdev.incy.core

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Kotlin singleton wrapping the Incycore native library (JNA).
 */
object IncyCore {
    /**
     * Set by init; requireLib treats null as not loaded.
     */
    private var lib: IncycoreLib? = null
    /**
     * Makes init idempotent: once true, later calls return immediately without loading the library
     * again.
     */
    private var initialized = false
    private const val TAG = "IncyCore"
    
    fun init(): Boolean {
        if (initialized) return true
        return try {
            val name = findLibraryName()
            AppLogger.info(TAG, "Loading incycore from: $name")
            lib = Native.load(name, IncycoreLib::class.java)
            // Runs right after loading and before initialized is set, so a throw here makes init
            // return false and leaves a later call free to retry.
            lib!!.IncycoreInitMemory()
            initialized = true
            // getVersion and getXrayVersion fall back to "unknown" when the native call returns
            // null.
            AppLogger.info(TAG, "incycore loaded, version: ${getVersion()}, xray: ${getXrayVersion()}")
            true
        } catch (e: Throwable) {
            AppLogger.error(TAG, "Failed to load incycore: ${e.message}")
            false
        }
    }

    /**
     * Picks a library file in AppPaths.platformDir by OS and CPU. On macOS, an os.arch containing
     * "aarch64" or "arm" selects libincycore.dylib, and any other CPU selects
     * libincycore-x64.dylib.
     */
    private fun findLibraryName(): String {
        val dir = AppPaths.platformDir

        val arch = System.getProperty("os.arch")?.lowercase() ?: ""
        val isArm = arch.contains("aarch64") || arch.contains("arm")

        val primary = when {
            OsDetector.isWindows() -> File(dir, "incycore.dll")
            OsDetector.isMac()     -> if (isArm) File(dir, "libincycore.dylib") else File(dir, "libincycore-x64.dylib")
            else                   -> File(dir, "libincycore.so")
        }
        if (primary.exists()) return primary.absolutePath

        // On macOS x64, a missing libincycore-x64.dylib falls back to libincycore.dylib; on
        // Windows and Linux the same file as before is checked again.
        val fallback = when {
            OsDetector.isWindows() -> File(dir, "incycore.dll")
            OsDetector.isMac()     -> File(dir, "libincycore.dylib")
            else                   -> File(dir, "libincycore.so")
        }
        if (fallback.exists()) return fallback.absolutePath

        // When neither file exists, the bare name lets JNA search its own library path and map the
        // name to the platform file name.
        return "incycore"
    }

    /**
     * Returns null without freeing anything when the native side returns a null pointer.
     */
    private fun extractAndFree(ptr: Pointer?): String? {
        if (ptr == null) return null
        // Copies the NUL-terminated string out of native memory first, because the buffer is
        // released on the next line.
        val str = ptr.getString(0)
        // Native.free calls C free on the raw address, so each returned string is freed exactly
        // once, here.
        Native.free(Pointer.nativeValue(ptr))
        return str
    }

    private fun requireLib(): IncycoreLib = lib ?: throw IllegalStateException("IncyCore not initialized. Call init() first.")

    // ══ Memory Management ══
    fun setMemoryLimit(maxMB: Int) = requireLib().IncycoreMemorySetLimit(maxMB.toLong() shl 20)
    fun setGCPercent(percent: Int) = requireLib().IncycoreMemorySetGCPercent(percent)
    /**
     * Does nothing when the library is not loaded, unlike the methods that go through requireLib.
     */
    fun releaseMemory() {
        lib?.IncycoreReleaseMemory()
    }

    // ══ Xray lifecycle ══
    fun setAssetsPath(path: String) = requireLib().IncycoreSetAssetsPath(path)

    /**
     * Resolve asset path to the form passed to Incycore. On Windows
     * convert to the 8.3 short name; Linux/Mac paths are passed through.
     */
    private fun assetPath(path: String): String =
        if (OsDetector.isWindows()) toWindowsShortPath(path) else path

    /**
     * Resolves the directory Incycore should use as its asset path.
     *
     * Priority:
     *   1. profile     — override geo path (if it has geoip.dat or geosite.dat)
     *   2. geo_trimmed — trimmed geo assets (only when an override path is set and both files exist)
     *   3. binDir      — bundled geo.dat files
     *   4. geo         — legacy data directory (fallback)
     *
     * Log output states which source was used.
     */
    fun initGeoFiles() {
        // The first matching source wins and the method returns after a single setAssetsPath call.
        // If nothing matches, only an error is logged and no asset path is set.
        val override = AppPaths.overrideDir
        val trimmed  = File(AppPaths.dataDir, "geo_trimmed")

        if (override != null) {
            val overrideDir = File(override)
            if (overrideDir.exists()) {
                val hasGeoip   = File(overrideDir, "geoip.dat").exists()
                val hasGeosite = File(overrideDir, "geosite.dat").exists()
                // One of the two files is enough to select the override directory.
                if (hasGeoip || hasGeosite) {
                    val path = assetPath(overrideDir.absolutePath)
                    setAssetsPath(path)
                    AppLogger.debug(TAG, "Geo assets (profile): $path")
                    return
                }
            }
        }

        // Needs an override to be set, even if that directory is missing or empty, and needs both
        // trimmed files to exist.
        if (override != null && File(trimmed, "geoip.dat").exists() && File(trimmed, "geosite.dat").exists()) {
            val path = assetPath(trimmed.absolutePath)
            setAssetsPath(path)
            AppLogger.debug(TAG, "Geo assets (trimmed): $path")
            return
        }

        val bundledDir = AppPaths.platformDir
        val hasGeoip = File(bundledDir, "geoip.dat").exists()
        val hasGeosite = File(bundledDir, "geosite.dat").exists()

        // Either file is enough; for example, a platformDir holding only geosite.dat is still
        // selected.
        if (hasGeoip || hasGeosite) {
            val path = assetPath(bundledDir.absolutePath)
            setAssetsPath(path)
            AppLogger.debug(TAG, "Geo assets (bundled): $path")
            return
        }

        // Fallback to legacy geo directory
        val legacyDir = File(AppPaths.dataDir, "geo")
        val legacyGeosite = File(legacyDir, "geosite.dat")
        val legacyGeoip = File(legacyDir, "geoip.dat")
        if (legacyGeosite.exists() || legacyGeoip.exists()) {
            val path = assetPath(legacyDir.absolutePath)
            setAssetsPath(path)
            AppLogger.warn(TAG, "Geo assets (legacy dataDir fallback — binDir missing geo): $path")
            return
        }

        AppLogger.error(TAG, "No geo files found in binDir=${bundledDir.absolutePath} or legacyDir=${legacyDir.absolutePath}")
    }
    
    /**
     * Runs cmd's for loop on the path; any exception returns the path unchanged.
     */
    private fun toWindowsShortPath(path: String): String = try {
        // cmd's %~sI modifier returns the 8.3 short name.
        val process = ProcessBuilder("cmd", "/c", "for %I in (\"$path\") do @echo %~sI")
            .redirectErrorStream(true).start()
        // readText blocks until cmd closes its output, so the 3-second limit below only bounds the
        // wait after reading has finished.
        val output = process.inputStream.bufferedReader().readText().trim()
        process.waitFor(3, TimeUnit.SECONDS)
        // A blank result, or one that still contains %, means the substitution did not happen, so
        // the original path is kept.
        if (output.isNotBlank() && !output.contains("%")) output else path
    } catch (_: Exception) { path }

    // ══ Geo ══
    fun cutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): String? =
        extractAndFree(requireLib().IncycoreCutGeoData(datDir, dstDir, cutCodeJSON))

    // ══ MPH Cache ══
    fun mphCacheBuild(configJSON: String, assetsPath: String, outputPath: String): String? =
        extractAndFree(requireLib().IncycoreMphCacheBuild(configJSON, assetsPath, outputPath))
    /**
     * Any nonzero native result counts as present.
     */
    fun mphCacheExists(cachePath: String): Boolean =
        requireLib().IncycoreMphCacheExists(cachePath) != 0
    fun setMphCachePath(cachePath: String) = requireLib().IncycoreSetMphCachePath(cachePath)

    // ══ Xray ══
    fun xrayStart(configJSON: String): String? =
        extractAndFree(requireLib().IncycoreXrayStart(configJSON))
    fun xrayStop(): String? =
        extractAndFree(requireLib().IncycoreXrayStop())
    /**
     * Only an exact 1 counts as running; an unloaded library gives false.
     */
    fun xrayIsRunning(): Boolean =
        lib?.IncycoreXrayIsRunning() == 1

    // ══ Tun2socks ══
    fun tun2socksStart(tunFd: Int = -1, configYAML: String): String? =
        extractAndFree(requireLib().IncycoreTun2SocksStart(tunFd, configYAML))
    fun tun2socksStop(): String? =
        extractAndFree(requireLib().IncycoreTun2SocksStop())
    fun tun2socksIsRunning(): Boolean =
        lib?.IncycoreTun2SocksIsRunning() == 1

    // ══ VPN (combined) ══
    fun startVPN(xrayConfig: String, tunFd: Int = -1, tun2socksConfig: String): String? =
        extractAndFree(requireLib().IncycoreStartVPN(xrayConfig, tunFd, tun2socksConfig))
    /** Stop the VPN session. */
    fun stopVPN(): String? =
        extractAndFree(requireLib().IncycoreStopVPN())

    // ══ Stats ══
    data class TrafficStats(
        val txPackets: Long = 0,
        val txBytes: Long = 0,
        val rxPackets: Long = 0,
        val rxBytes: Long = 0,
    )
    fun getStats(): TrafficStats {
        // When the library is not loaded, returns all-zero stats instead of throwing.
        val loadedLib = lib ?: return TrafficStats()
        val tx = LongByReference(); val txb = LongByReference()
        val rx = LongByReference(); val rxb = LongByReference()
        // The native side writes the four counters into the references in the order txPackets,
        // txBytes, rxPackets, rxBytes.
        loadedLib.IncycoreGetStats(tx, txb, rx, rxb)
        return TrafficStats(tx.value, txb.value, rx.value, rxb.value)
    }

    // ══ Ping ══
    fun pingConfigs(configsJSON: String, timeout: Int, testURL: String): String? =
        extractAndFree(requireLib().IncycorePingConfigs(configsJSON, timeout, testURL))

    /**
     * Measures [testURL] through the config, its proxy inbound at [proxyAddr] ("127.0.0.1:port").
     * The delay in ms, or null when the core reports an error.
     */
    fun pingConfig(configJSON: String, timeout: Int, testURL: String, proxyAddr: String): Long? {
        val delay = LongByReference()
        val error = extractAndFree(requireLib().IncycorePingConfig(configJSON, timeout, testURL, proxyAddr, delay))
        // For this call a non-null string is an error message; null means success, and delay holds
        // the measured value.
        if (error != null) {
            AppLogger.debug(TAG, "PingConfig failed: $error")
            return null
        }
        return delay.value
    }

    // ══ Info ══
    fun getVersion(): String = extractAndFree(lib?.IncycoreVersion()) ?: "unknown"
    fun getXrayVersion(): String = extractAndFree(lib?.IncycoreXrayVersion()) ?: "unknown"

    // ══ Status ══
    fun isRunning(): Boolean = xrayIsRunning()
    /**
     * Reflects only a completed init, not whether Xray is running.
     */
    fun isNativeLoaded(): Boolean = initialized
}
