/*
 * Resolves storage locations on macOS under the user's Library folder. Config and data share one
 * Application Support/incy directory, and the cache lives under Library/Caches. The individual
 * file getters derive from those roots on each read. platformDir looks for a bin folder in the
 * Compose resources, around the JAR (including an app bundle's Contents/MacOS), and in the working
 * directory. geoSitePath uses it to locate the geo data files, and ensureDirectories must run
 * before anything is written.
 */
package llc.itdev.incy.platform

import java.io.File

object MacPaths : PlatformPaths {
    /**
     * configDir and dataDir resolve to the same path, so preferences, the database, routing and
     * geo files all sit side by side.
     */
    private val configDir = File(System.getProperty("user.home") + "/Library/Application Support", "incy")
    override val dataDir: File = File(System.getProperty("user.home") + "/Library/Application Support", "incy")
    override val cacheDir: File = File(System.getProperty("user.home") + "/Library/Caches", "incy")

    override val baseDir: File get() = configDir
    override val preferencesFile: File get() = File(configDir, "preferences.json")
    override val databaseFile: File get() = File(dataDir, "incy.db")
    override val routingDir: File get() = File(configDir, "routing")
    override val geoDir: File get() = File(dataDir, "geo")
    override val geoTrimmedDir: File get() = File(dataDir, "geo_trimmed")
    override val xrayLogFile: File get() = File(cacheDir, "xray.log")
    override val xrayConfigFile: File get() = File(cacheDir, "xray_config.json")

    /**
     * Candidates are tried in order and the first existing one is returned; the final dataDir/bin
     * fallback is returned even when it is absent.
     */
    override val platformDir: File
        get() {
            val resourcesDir = System.getProperty("compose.application.resources.dir")
            if (resourcesDir != null) {
                val dir = File(resourcesDir, "bin")
                if (dir.exists()) return dir
            }
            try {
                val jarLocation = MacPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (jarLocation != null) {
                    val jarFile = File(jarLocation)
                    val parentDir = jarFile.parentFile
                    val bin = File(parentDir, "bin")
                    if (bin.exists()) return bin
                    // If the JAR's directory has no parent, File is given a null parent and
                    // resolves "bin" against the working directory.
                    val bin2 = File(parentDir.parentFile, "bin")
                    if (bin2.exists()) return bin2
                }
            } catch (_: Exception) {}
            try {
                val jarLocation = MacPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (jarLocation != null) {
                    val jarFile = File(jarLocation)
                    val parentDir = jarFile.parentFile
                    // For a JAR at X.app/Contents/app/some.jar, contentsDir is X.app/Contents, so
                    // X.app/Contents/MacOS/bin is probed.
                    val contentsDir = parentDir.parentFile
                    val macosBin = File(contentsDir, "MacOS${File.separator}bin")
                    if (macosBin.exists()) return macosBin
                    val bin = File(contentsDir, "bin")
                    if (bin.exists()) return bin
                }
            } catch (_: Exception) {}
            val devBin = File("bin")
            if (devBin.exists()) return devBin
            return File(dataDir, "bin")
        }

    override val geoSitePath: String
        get() {
            // An override directory counts only if it holds either geo file; otherwise the trimmed
            // directory is used, and only when it has geoip.dat.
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
            // With no geo files anywhere, geoDir is still returned, so callers always get a path.
            return geoDir.absolutePath
        }

    /**
     * Because configDir equals dataDir, the first two entries create the same directory.
     */
    override fun ensureDirectories() {
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
