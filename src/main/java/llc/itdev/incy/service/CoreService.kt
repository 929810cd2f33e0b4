package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AppPaths
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses the geo files the core runs with: the profile's folder (AppPaths.overrideDir) or a copy
 * trimmed to the tags in use (dataDir/geo_trimmed), then points the core at them.
 */
class CoreService {
    enum class GeoKind { GEOIP, GEOSITE }

    private val trimmedDir: File get() = File(AppPaths.dataDir, "geo_trimmed")

    /** Drops the profile folder and the trimmed copy, so the next [reload] starts fresh. */
    fun reset() {
        AppPaths.overrideDir = null
        trimmedDir.deleteRecursively()
    }

    /** Points the core at [assetDir], trimmed to the profile's tags when the profile asks for it. */
    fun reload(profile: RoutingProfile, assetDir: File) {
        AppPaths.overrideDir = assetDir.absolutePath
        if (profile.geoTrimEnabled) trimGeoFor(profile, null, assetDir) else applyAssets()
    }

    /**
     * Cuts the files in [geoDir] down to the tags of [profile] and of [ejectedJson] (a full Xray
     * config, when one is used); on success the core runs with the trimmed copy.
     */
    fun trimGeoFor(profile: RoutingProfile, ejectedJson: String?, geoDir: File) {
        if (GeoTrimTask(geoDir, ejectedJson, this, profile).trim()) {
            AppPaths.overrideDir = trimmedDir.absolutePath
        }
        applyAssets()
    }

    /** No trimming: drops the trimmed copy and points the core at the untrimmed files. */
    fun useUntrimmedGeo() {
        trimmedDir.deleteRecursively()
        applyAssets()
    }

    /** The geoip (first) and geosite (second) tags a full Xray config refers to. */
    fun customGeoTags(src: String): Pair<Set<String>, Set<String>> {
        val ips = mutableSetOf<String>()
        val sites = mutableSetOf<String>()
        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> value.keys().forEach { walk(value.opt(it)) }
                is JSONArray -> for (i in 0 until value.length()) walk(value.opt(i))
                is String -> {
                    geoTag(value, "geoip:")?.let { ips.add(it) }
                    geoTag(value, "geosite:")?.let { sites.add(it) }
                }
            }
        }
        walk(JSONObject(src))
        return ips to sites
    }

    /** The geoip or geosite tags in the profile's rule lists. */
    fun profileGeoTags(profile: RoutingProfile, kind: GeoKind): Set<String> {
        val prefix = if (kind == GeoKind.GEOIP) "geoip:" else "geosite:"
        val entries = profile.proxyDomains + profile.proxyIps + profile.directDomains +
            profile.directIps + profile.blockDomains + profile.blockIps
        return entries.mapNotNull { geoTag(it.trim(), prefix) }.toSet()
    }

    /** True when [dir] holds both trimmed files, cut for the same [key]. */
    fun isTrimCurrent(dir: File, key: String): Boolean {
        val keyFile = File(dir, TRIM_KEY_FILE)
        return File(dir, "geoip.dat").exists() && File(dir, "geosite.dat").exists() &&
            keyFile.exists() && keyFile.readText() == key
    }

    fun saveTrimKey(dir: File, key: String) {
        File(dir, TRIM_KEY_FILE).writeText(key)
    }

    // "geosite:!cn" and "geosite:google@ads" both name the list of the tag before any attribute.
    private fun geoTag(entry: String, prefix: String): String? {
        if (!entry.startsWith(prefix, ignoreCase = true)) return null
        return entry.substring(prefix.length).removePrefix("!").substringBefore('@').trim().ifEmpty { null }
    }

    // Without the native core nothing is pointed anywhere; the next start does it (XrayProcessManager).
    private fun applyAssets() {
        if (!IncyCore.isNativeLoaded()) return
        try {
            IncyCore.initGeoFiles()
        } catch (e: Exception) {
            AppLogger.warn("CoreService", "Geo assets not applied: ${e.message}")
        }
    }

    private companion object {
        const val TRIM_KEY_FILE = "trim.key"
    }
}
