/*
 * Builds a reduced copy of geoip.dat and geosite.dat holding only the tags used by the routing
 * profile plus an optional custom source, in a geo_trimmed folder under the app data dir. The
 * sorted tag sets and source path form a key. If coreService reports that key current, the cut is
 * skipped. Otherwise IncyCore cuts the files and the key is saved only on success, while any
 * failure deletes the trimmed folder.
 */
package llc.itdev.incy.service

import java.io.File

import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AppPaths

import org.json.JSONArray
import org.json.JSONObject

internal class GeoTrimTask(
    private val dir: File?,
    private val customSource: String?,
    private val coreService: CoreService,
    private val profile: RoutingProfile,
) {
    fun trim(): Boolean {
        // A null dir falls back to the default geo folder under the data dir.
        val src = dir ?: File(AppPaths.dataDir, "geo")
        val trimmedDir = File(AppPaths.dataDir, "geo_trimmed")
        val geoipFile = File(src, "geoip.dat")
        val geositeFile = File(src, "geosite.dat")
        // Trimming goes ahead if either file exists. With both missing, the old trimmed folder is
        // removed so no earlier cut outlives its source.
        if (!geoipFile.exists() && !geositeFile.exists()) {
            AppLogger.warn("GeoTrimmer", "Source geo dir is empty, skipping trim: ${src.absolutePath}")
            trimmedDir.deleteRecursively()
            return false
        }
        // With no custom source, both custom sets are empty and only the profile's tags are kept.
        val (customIps, customSites) =
            customSource?.let { coreService.customGeoTags(it) } ?: (emptySet<String>() to emptySet())
        val allIps = coreService.profileGeoTags(profile, CoreService.GeoKind.GEOIP) + customIps
        val allSites = coreService.profileGeoTags(profile, CoreService.GeoKind.GEOSITE) + customSites
        // Identifies the source dir and tag set; an unchanged key means the trimmed files are still valid.
        val key = "src:${src.absolutePath}|ip:${allIps.sorted().joinToString(",")}|site:${allSites.sorted().joinToString(",")}"
        if (coreService.isTrimCurrent(trimmedDir, key)) return true

        trimmedDir.mkdirs()
        val json = JSONObject().apply {
            put("geoip", JSONArray(allIps.toList()))
            put("geosite", JSONArray(allSites.toList()))
        }.toString()
        AppLogger.debug("GeoTrimmer", "Cutting geo files from ${src.absolutePath}: geoip=$allIps, geosite=$allSites")
        // A non-null result is the error message of the cut.
        val failure = try {
            IncyCore.cutGeoData(src.absolutePath, trimmedDir.absolutePath, json)
        } catch (e: Exception) {
            // A thrown exception joins the same failure path, with "exception" when it carries no
            // message.
            e.message ?: "exception"
        }
        if (failure != null) {
            AppLogger.error("GeoTrimmer", "CutGeoData failed: $failure — wiping trimmed dir to avoid stale fallback")
            trimmedDir.deleteRecursively()
            return false
        }
        // This is reached only after a successful cut, so a failed cut never records its key.
        coreService.saveTrimKey(trimmedDir, key)
        return true
    }
}
