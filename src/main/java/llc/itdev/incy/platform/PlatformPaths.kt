/*
 * Contract for locating the app's folders and files, where geoSitePath may be null, and for
 * creating folders.
 */
package llc.itdev.incy.platform

import java.io.File

interface PlatformPaths {
    val baseDir: File
    val dataDir: File
    val cacheDir: File
    val preferencesFile: File
    val databaseFile: File
    val routingDir: File
    val geoDir: File
    val geoTrimmedDir: File
    val xrayLogFile: File
    val xrayConfigFile: File
    val platformDir: File
    val geoSitePath: String?
    fun ensureDirectories()
}
