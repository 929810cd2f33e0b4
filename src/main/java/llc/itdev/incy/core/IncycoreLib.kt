/*
 * Declares the C functions that JNA binds by name when IncyCore calls Native.load. JNA passes
 * Kotlin String arguments as NUL-terminated C strings and passes LongByReference parameters as
 * pointers that the native code writes into. IncyCore copies and frees the strings returned as
 * Pointer?, and reads the Int returns as flags.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

/**
 * JNA interface to the Incycore native library.
 */
interface IncycoreLib : Library {

    // ── Memory Management ────────────────────────────────────────────────
    fun IncycoreInitMemory()
    /**
     * Takes bytes. IncyCore.setMemoryLimit passes megabytes shifted left by 20 as a Long, so 512
     * MB becomes 536870912 and 4096 MB becomes 4294967296, a value that would overflow an Int.
     */
    fun IncycoreMemorySetLimit(maxBytes: Long)
    fun IncycoreMemorySetGCPercent(percent: Int)
    fun IncycoreReleaseMemory()

    // ── Xray lifecycle ───────────────────────────────────────────────────
    fun IncycoreSetAssetsPath(path: String)
    fun IncycoreSetMphCachePath(cachePath: String)
    fun IncycoreMphCacheBuild(configJSON: String, assetsPath: String, outputPath: String): Pointer?
    fun IncycoreMphCacheExists(cachePath: String): Int
    fun IncycoreCutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): Pointer?
    fun IncycoreValidateAssets(assetsDir: String): Pointer?
    fun IncycorePingProxy(timeout: Int, testURL: String, proxy: String, delayOut: LongByReference): Pointer?
    fun IncycorePingConfig(configJSON: String, timeout: Int, testURL: String, proxyAddr: String, delayOut: LongByReference): Pointer?
    fun IncycorePingConfigs(configsJSON: String, timeout: Int, testURL: String): Pointer?
    fun IncycoreVersion(): Pointer?
    fun IncycoreXrayVersion(): Pointer?
    fun IncycoreXrayStart(configJSON: String): Pointer?
    fun IncycoreXrayStop(): Pointer?
    fun IncycoreXrayIsRunning(): Int

    // ── Tun2socks ────────────────────────────────────────────────────────
    fun IncycoreTun2SocksStart(tunFd: Int, configYAML: String): Pointer?
    fun IncycoreTun2SocksStop(): Pointer?
    fun IncycoreTun2SocksIsRunning(): Int

    // ── VPN (combined) ───────────────────────────────────────────────────
    fun IncycoreStartVPN(xrayConfig: String, tunFd: Int, tun2socksConfig: String): Pointer?
    fun IncycoreStopVPN(): Pointer?

    // ── Stats ────────────────────────────────────────────────────────────
    fun IncycoreGetStats(txPackets: LongByReference, txBytes: LongByReference, rxPackets: LongByReference, rxBytes: LongByReference)
}
