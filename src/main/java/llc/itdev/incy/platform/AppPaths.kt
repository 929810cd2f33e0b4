/*
 * Chooses one path layout the first time the object is used and forwards every path query to it,
 * so callers never branch on the operating system. A config directory next to the executable or in
 * the working directory wins over the macOS, Windows and Linux layouts.
 */
package llc.itdev.incy.platform

import java.io.File

object AppPaths : PlatformPaths {

    /**
     * WindowsPaths.geoSitePath reads this directory first when it looks for geo data files. It is
     * volatile so a value set on one thread is seen by the others.
     */
    @Volatile var overrideDir: String? = null

    private val delegate: PlatformPaths = run {
        val configDir = ConfigDirLocator.findConfigDir()
        when {
            configDir != null -> ConfigDirPaths(configDir)
            OsDetector.isMac() -> MacPaths
            OsDetector.isWindows() -> WindowsPaths
            else -> LinuxPaths
        }
    }

    override val baseDir: File get() = delegate.baseDir
    override val dataDir: File get() = delegate.dataDir
    override val cacheDir: File get() = delegate.cacheDir
    override val preferencesFile: File get() = delegate.preferencesFile
    override val databaseFile: File get() = delegate.databaseFile
    override val routingDir: File get() = delegate.routingDir
    override val geoDir: File get() = delegate.geoDir
    override val geoTrimmedDir: File get() = delegate.geoTrimmedDir
    override val xrayLogFile: File get() = delegate.xrayLogFile
    override val xrayConfigFile: File get() = delegate.xrayConfigFile
    override val platformDir: File get() = delegate.platformDir
    /**
     * A null geo path from the layout falls back to the absolute path of the geo directory.
     */
    override val geoSitePath: String get() = delegate.geoSitePath ?: geoDir.absolutePath
    override fun ensureDirectories() = delegate.ensureDirectories()
}
