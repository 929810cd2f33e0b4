package llc.itdev.incy.data.subscription

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.writeAtomically
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.VpnController
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Routing profiles, one folder per profile under [AppPaths.routingDir] holding its JSON
 * (profile.json) and its own geo files. A profile's name is its id. The built-in default profile
 * is listed while no file replaces it. The selected profile's name is kept in preferences.
 */
class ProfileRepository(
    private val preferences: PreferencesManager,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    private val profilesState = MutableStateFlow(loadProfiles())

    /** All profiles, the default one first, the others by name. */
    fun profiles(): Flow<List<RoutingProfile>> = profilesState

    /** The default profile: its stored version, else the built-in one. */
    fun defaultProfile(): Flow<RoutingProfile> =
        profilesState.map { list -> list.find { it.isDefault() } ?: RoutingProfile.defaultProfile() }

    /** Name of the selected profile ("default" until one is selected). */
    fun selectedName(): Flow<String> = preferences.selectedProfile

    suspend fun select(id: String) = preferences.setSelectedProfile(id)

    fun findProfile(name: String): RoutingProfile? = profilesState.value.find { it.name == name }

    /** Writes the profile's JSON, replacing a stored profile of the same name. */
    suspend fun importProfile(profile: RoutingProfile, autoSelect: Boolean) {
        withContext(Dispatchers.IO) {
            val dir = profileDir(profile)
            dir.mkdirs()
            writeAtomically(File(dir, PROFILE_FILE), json.encodeToString(RoutingProfile.serializer(), profile).toByteArray())
            profilesState.value = loadProfiles()
        }
        if (autoSelect) select(profile.name)
    }

    /**
     * Deletes the profile with its folder; the built-in default comes back in place of a deleted
     * default. A deleted selected profile leaves the default one selected.
     */
    suspend fun deleteProfile(id: String) {
        val profile = findProfile(id) ?: return
        withContext(Dispatchers.IO) {
            profileDir(profile).deleteRecursively()
            profilesState.value = loadProfiles()
        }
        if (selectedName().first() == id) select(RoutingProfile.DEFAULT_NAME)
    }

    /**
     * Stores the profile and selects it; with [autoStart], routing is switched on too. The result
     * is whether routing is on, i.e. whether the profile is now in use.
     */
    suspend fun applyProfile(profile: RoutingProfile, autoStart: Boolean): Result<Boolean> = runCatching {
        importProfile(profile, autoSelect = true)
        if (autoStart) preferences.setRoutingEnabled(true)
        preferences.routingEnabledFlow().first()
    }

    /** The profile as JSON text, for copying and sharing. */
    fun readConfig(name: String): String {
        val profile = findProfile(name) ?: throw NoSuchElementException("No routing profile '$name'")
        return json.encodeToString(RoutingProfile.serializer(), profile)
    }

    /** Folder of the profile's JSON and its own geoip.dat / geosite.dat. */
    fun profileDir(profile: RoutingProfile): File = File(AppPaths.routingDir, folderName(profile.name))

    /** The shared geo folder, used when the profile has no geo files of its own. */
    fun geoFallbackDir(profile: RoutingProfile): File = AppPaths.geoDir

    /** True while routing is on and the selected profile brings its own geo files. */
    suspend fun isGeoEnabled(): Boolean =
        preferences.routingEnabledFlow().first() && findProfile(selectedName().first())?.hasAssets() == true

    /**
     * Downloads the profile's geoIpUrl / geoSiteUrl into [profileDir] as geoip.dat / geosite.dat;
     * with no profile, those of the selected one. Blank URLs are skipped; a failed download throws
     * and leaves the file there before unchanged.
     */
    suspend fun downloadGeoFiles(profile: RoutingProfile? = null) {
        val target = profile ?: findProfile(selectedName().first()) ?: return
        withContext(Dispatchers.IO) {
            val dir = profileDir(target)
            if (target.geoIpUrl.isNotBlank()) download(target.geoIpUrl, File(dir, "geoip.dat"))
            if (target.geoSiteUrl.isNotBlank()) download(target.geoSiteUrl, File(dir, "geosite.dat"))
        }
    }

    /** Whether the core is connected. */
    fun isRunning(): Boolean = VpnController.connectionState.value == ConnectionState.CONNECTED

    /** Bytes sent and received in the current session. */
    fun totalTrafficBytes(): Long = VpnController.trafficStats.value.let { it.totalUplinkBytes + it.totalDownlinkBytes }

    private fun download(url: String, target: File) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val bytes = response.body.bytes()
            if (bytes.isEmpty()) throw IOException("Empty response for $url")
            target.parentFile?.mkdirs()
            writeAtomically(target, bytes)
        }
        AppLogger.info("Routing", "Downloaded ${target.name} (${target.length()} bytes) from $url")
    }

    private fun loadProfiles(): List<RoutingProfile> {
        val stored = AppPaths.routingDir.listFiles { file -> file.isDirectory }.orEmpty().mapNotNull { dir ->
            val file = File(dir, PROFILE_FILE)
            if (!file.exists()) return@mapNotNull null
            try {
                json.decodeFromString(RoutingProfile.serializer(), file.readText())
            } catch (e: Exception) {
                AppLogger.warn("Routing", "Unreadable routing profile ${file.path}: ${e.message}")
                null
            }
        }
        val default = stored.find { it.isDefault() } ?: RoutingProfile.defaultProfile()
        return listOf(default) + stored.filter { !it.isDefault() }.sortedBy { it.name.lowercase() }
    }

    private companion object {
        const val PROFILE_FILE = "profile.json"

        /** A folder name for a profile name: characters a file system may refuse become '_'. */
        fun folderName(name: String): String =
            name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().trimStart('.').ifEmpty { "_" }
    }
}
