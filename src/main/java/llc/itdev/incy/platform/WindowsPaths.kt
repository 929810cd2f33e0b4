/*
 * Provides the Windows path layout: small settings go under roaming APPDATA, while the database,
 * geo data and cache go under LOCALAPPDATA, each in an incy folder. Several paths are turned into
 * 8.3 short form through cmd. geoSitePath picks the first folder holding geo data files and
 * consults AppPaths.overrideDir first.
 */
package llc.itdev.incy.platform

import java.io.File

object WindowsPaths : PlatformPaths {
    private val appDataDir: String =
        System.getenv("APPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Roaming")

    private val localAppDataDir: String =
        System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local")

    // Роаминг — маленькие конфиги (preferences, routing)
    private val roamingDir = File(appDataDir, "incy")
    // Локальный — большие данные (БД, geo файлы, xray логи)
    private val localDir = File(localAppDataDir, "incy")

    /**
     * Uses cmd's %~sI modifier to get the 8.3 short form, for example C:\Program Files as
     * C:\PROGRA~1. A result that is blank, equal to the input or still containing % (the modifier
     * was not expanded) returns the input unchanged, as does any exception. The wait is capped at
     * three seconds.
     */
    private fun toShortPath(path: String): String {
        return try {
            // Используем cmd /c с escaped кавычками вокруг пути
            val p = ProcessBuilder(
                "cmd", "/c",
                "for %I in (\"$path\") do @echo %~sI"
            ).redirectErrorStream(true).start()
            val result = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
            if (result.isNotBlank() && result != path && !result.contains("%")) result else path
        } catch (e: Exception) {
            path
        }
    }

    override val baseDir: File get() = roamingDir
    override val dataDir: File get() = localDir
    override val preferencesFile: File get() = roamingDir.resolve("preferences.json")

    override val databaseFile: File get() {
        val dbFile = File(localDir, "incy.db")
        // Creates the folder before shortening, so the parent exists when cmd resolves the path;
        // the database file itself is not created here.
        dbFile.parentFile?.mkdirs()
        return File(toShortPath(dbFile.absolutePath))
    }

    override val routingDir: File get() =roamingDir.resolve("routing")
    override val geoDir: File get() = localDir.resolve("geo")
    override val geoTrimmedDir: File get() = localDir.resolve("geo_trimmed")
    /**
     * Unlike the others, this path is computed once at initialisation rather than on each access;
     * it equals localDir/cache.
     */
    override val cacheDir: File = File(localAppDataDir, "incy" + File.separator + "cache")
    override val xrayLogFile: File get() = cacheDir.resolve("xray.log")
    override val xrayConfigFile: File get() = cacheDir.resolve("xray_config.json")

    /**
     * Returns the first existing bin folder from these, in order: the resources dir, the code
     * source's folder or up to two parents above it, the packaged executable's folder, and the
     * working directory. If none exists, it returns localDir/bin without creating it.
     */
    override val platformDir: File get() {
        // 1. compose.application.resources.dir
        System.getProperty("compose.application.resources.dir")?.let { resDir ->
            val bin = File(resDir, "bin")
            if (bin.exists()) return bin
        }

        // 2. Walk up from the code source location looking for bin/
        try {
            val location = WindowsPaths::class.java
                .protectionDomain?.codeSource?.location?.toURI()
            if (location != null) {
                val appDir = File(location).parentFile
                for (up in listOf(appDir, appDir.parentFile, appDir.parentFile?.parentFile)) {
                    if (up == null) continue
                    val bin = File(up, "bin")
                    if (bin.exists()) return bin
                }
            }
        } catch (e: Exception) {}

        // 3. jpackage.app-path → bin/ dir next to the EXE
        val jpkgApp = System.getProperty("jpackage.app-path")
        val jpkgDir = if (jpkgApp != null) File(jpkgApp).parentFile else null
        if (jpkgDir != null) {
            val bin = File(jpkgDir, "bin")
            if (bin.exists()) return bin
        }

        // 4. Fallback — bin/ in the working directory
        val fallback = File("bin")
        if (fallback.exists()) return fallback

        // 5. Last resort — local app data dir
        return File(localDir, "bin")
    }

    override fun ensureDirectories() {
        listOf(roamingDir, localDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }

    /**
     * With overrideDir set, that folder wins if it holds geoip.dat or geosite.dat, then
     * geo_trimmed if it holds geoip.dat. Next come platformDir with either file and geoDir with
     * geosite.dat. If none match, geoDir is still returned, so the result is never null.
     */
    override val geoSitePath: String get() {
        val overridePath = AppPaths.overrideDir
        if (overridePath != null) {
            val localGeo = File(overridePath)
            if (localGeo.exists() && (
                    File(localGeo, "geoip.dat").exists() ||
                    File(localGeo, "geosite.dat").exists()
            )) {
                return toShortPath(localGeo.absolutePath)
            }
            if (geoTrimmedDir.exists() && File(geoTrimmedDir, "geoip.dat").exists()) {
                return toShortPath(geoTrimmedDir.absolutePath)
            }
        }
        val platform = platformDir
        if (File(platform, "geosite.dat").exists() ||
            File(platform, "geoip.dat").exists()) {
            return toShortPath(platform.absolutePath)
        }
        if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
            return toShortPath(geoDir.absolutePath)
        }
        return toShortPath(geoDir.absolutePath)
    }
}
