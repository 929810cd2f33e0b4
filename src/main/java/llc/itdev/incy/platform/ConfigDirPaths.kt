/*
 * Lays out the app's files under one root: the data and cache folders are fixed when the object is
 * built, while the other files and folders are rebuilt from them on each read. platformDir and
 * geoSitePath choose WindowsPaths, MacPaths or LinuxPaths according to OsDetector, and
 * ensureDirectories creates the folder tree.
 */
package llc.itdev.incy.platform

import java.io.File

class ConfigDirPaths(private val rootDir: File) : PlatformPaths {

    override val baseDir: File = rootDir

    override val dataDir: File = File(rootDir, "data")
    override val cacheDir: File = File(rootDir, "cache")
    override val preferencesFile: File get() = File(baseDir, "preferences.json")
    override val databaseFile: File get() = File(dataDir, "incy.db")
    override val routingDir: File get() = File(baseDir, "routing")
    override val geoDir: File get() = File(dataDir, "geo")
    override val geoTrimmedDir: File get() = File(dataDir, "geo_trimmed")
    override val xrayLogFile: File get() = File(cacheDir, "xray.log")
    override val xrayConfigFile: File get() = File(cacheDir, "xray_config.json")
    override val platformDir: File
        get() = when {
            OsDetector.isWindows() -> WindowsPaths.platformDir
            OsDetector.isMac() -> MacPaths.platformDir
            else -> LinuxPaths.platformDir
        }

    override val geoSitePath: String?
        get() {
            // Prefer the app's own geo data; otherwise use the platform's location.
            val dir = geoDir
            // The app's folder is used only when geosite.dat is actually in it, so an empty geo
            // folder, or one without that file, falls through to the platform path.
            if (dir.exists() && File(dir, "geosite.dat").exists()) return dir.absolutePath
            return when {
                OsDetector.isWindows() -> WindowsPaths.geoSitePath
                OsDetector.isMac() -> MacPaths.geoSitePath
                else -> LinuxPaths.geoSitePath
            }
        }

    override fun ensureDirectories() {
        listOf(baseDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir)
            .forEach { it.mkdirs() }
    }
}
