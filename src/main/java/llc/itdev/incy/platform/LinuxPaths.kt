/*
 * Resolves where the app keeps config, data, cache and bundled binaries on Linux, using the XDG
 * base directory variables with home-relative defaults. The three roots are fixed once when the
 * object initializes, while the file getters build a new File on each read. platformDir probes
 * several packaging layouts in order, and geoSitePath builds on it to choose the directory holding
 * geoip.dat or geosite.dat. None of the getters create anything, so ensureDirectories has to run
 * before files are written.
 */
package llc.itdev.incy.platform

import java.io.File

object LinuxPaths : PlatformPaths {
    /**
     * An unset variable falls back to the home directory; with no XDG_CONFIG_HOME and user.home
     * set to /home/u this becomes /home/u/.config.
     */
    private val xdgConfig = System.getenv("XDG_CONFIG_HOME") ?: "${System.getProperty("user.home")}/.config"
    private val xdgData = System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share"
    private val xdgCache = System.getenv("XDG_CACHE_HOME") ?: "${System.getProperty("user.home")}/.cache"

    private val configDir = File(xdgConfig, "incy")
    override val dataDir: File = File(xdgData, "incy")
    override val cacheDir: File = File(xdgCache, "incy")

    /**
     * baseDir is the config root, not the data root.
     */
    override val baseDir: File get() = configDir
    override val preferencesFile: File get() = File(configDir, "preferences.json")
    override val databaseFile: File get() = File(dataDir, "incy.db")
    override val routingDir: File get() = File(configDir, "routing")
    override val geoDir: File get() = File(dataDir, "geo")
    override val geoTrimmedDir: File get() = File(dataDir, "geo_trimmed")
    override val xrayLogFile: File get() = File(cacheDir, "xray.log")
    override val xrayConfigFile: File get() = File(cacheDir, "xray_config.json")

    /**
     * The first match wins: the Compose resources bin, then bin beside the JAR or one level above
     * it, then bin in the working directory, and finally dataDir/bin, which is returned even when
     * it does not exist.
     */
    override val platformDir: File
        get() {
            val resourcesDir = System.getProperty("compose.application.resources.dir")
            if (resourcesDir != null) {
                val dir = File(resourcesDir, "bin")
                if (dir.exists()) return dir
            }
            try {
                val jarLocation = LinuxPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (jarLocation != null) {
                    val jarFile = File(jarLocation)
                    val parentDir = jarFile.parentFile
                    for (dir in listOf(parentDir, parentDir.parentFile)) {
                        if (dir != null) {
                            val bin = File(dir, "bin")
                            if (bin.exists()) return bin
                        }
                    }
                }
            } catch (_: Exception) {}
            val devBin = File("bin")
            if (devBin.exists()) return devBin
            return File(dataDir, "bin")
        }

    override val geoSitePath: String
        get() {
            // An override directory is used only if it holds either geo file; otherwise
            // geoTrimmedDir is tried, and only when it contains geoip.dat.
            val override = AppPaths.overrideDir
            if (override != null) {
                val o = File(override)
                if (o.exists() && (File(o, "geoip.dat").exists() || File(o, "geosite.dat").exists())) return o.absolutePath
                val trimmed = geoTrimmedDir
                if (trimmed.exists() && File(trimmed, "geoip.dat").exists()) return trimmed.absolutePath
            }
            val bin = platformDir
            if (File(bin, "geosite.dat").exists() || File(bin, "geoip.dat").exists()) {
                return bin.absolutePath
            }
            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
                return geoDir.absolutePath
            }
            // When no geo files are found anywhere, this still returns geoDir, so a path is
            // returned whether or not the directory exists.
            return geoDir.absolutePath
        }

    /**
     * mkdirs creates missing parents and does nothing for directories that already exist, so
     * repeated calls are harmless.
     */
    override fun ensureDirectories() {
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
