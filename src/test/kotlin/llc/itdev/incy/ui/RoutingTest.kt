package llc.itdev.incy.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.eventually
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.serve
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.startTestGraph
import llc.itdev.incy.ui.statistics.ApplyProfileAction
import llc.itdev.incy.ui.statistics.ImportProfileAction
import llc.itdev.incy.ui.statistics.SaveProfileAction
import org.json.JSONObject
import org.koin.core.context.stopKoin
import java.io.File
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The routing screens' jobs, through the calls the screens make. */
class RoutingTest {
    private val koin = startTestGraph()
    private val routing = koin.get<RoutingViewModel>()
    private val repository = koin.get<ProfileRepository>()
    private val name = "Test ${System.nanoTime()}"

    @AfterTest
    fun stop() {
        AppPaths.overrideDir = null
        stopKoin()
    }

    /**
     * Waits up to 10 seconds for the profiles flow to contain the name, then returns that profile.
     * If the profile never appears, withTimeout throws rather than returning null.
     */
    private fun listed(name: String): RoutingProfile? = runBlocking {
        withTimeout(10_000) { routing.profiles.first { list -> list.any { it.name == name } } }.find { it.name == name }
    }

    @Test
    fun aCreatedEditedAndActivatedProfileReachesTheConnectConfig() = runBlocking {
        routing.createProfile()
        // createProfile opens a new profile in the editor, and the test edits a copy of it rather
        // than building one from scratch.
        val edited = routing.editingProfile.value!!.copy(
            name = name,
            proxyDomains = listOf("domain:proxy.example"),
            directIps = listOf("203.0.113.0/24"),
            blockDomains = listOf("domain:ads.example"),
            primaryDns = "9.9.9.9",
        )
        routing.saveProfile(edited)
        routing.closeEditor()
        // The listed profile must equal the edited copy, so every changed field was stored.
        assertEquals(edited, listed(name))
        routing.activate(name)
        // Routing is switched on as well as the profile being activated before the run config is
        // built.
        koin.get<PreferencesManager>().setRoutingEnabled(true)
        eventually { routing.selectedName.first() == name }

        val config = VLESSConfig(name = "Local", address = "127.0.0.1", port = 443, uuid = "x")
        // prepareRunConfig returns a pair whose first element is the config JSON text.
        val json = JSONObject(koin.get<VpnViewModel>().prepareRunConfig(config).first)
        val rules = json.getJSONObject("routing").getJSONArray("rules").toString()
        // The rules are searched as one string, which shows each value appears somewhere in them
        // but not which outbound it goes to.
        assertTrue("domain:proxy.example" in rules && "domain:ads.example" in rules && "203.0.113.0/24" in rules)
        assertTrue("9.9.9.9" in json.getJSONObject("dns").getJSONArray("servers").toString())
    }

    @Test
    fun aProfileIsDuplicatedCopiedAsJsonAndDeleted() {
        val original = RoutingProfile(name = name, proxyDomains = listOf("domain:a.example"))
        routing.saveProfile(original)
        // Waits for the original to be listed before the copy is saved.
        listed(name)
        val copy = original.copy(name = "$name (copy)")
        routing.saveProfile(copy)
        assertEquals(copy, listed(copy.name))

        var text: String? = null
        // readProfile delivers the JSON text through a callback, so the test polls until the
        // callback has run.
        routing.readProfile(copy.name) { text = it }
        eventually { text != null }
        assertEquals(copy, Json.decodeFromString(RoutingProfile.serializer(), text!!))

        routing.deleteProfile(copy)
        eventually { routing.profiles.first().none { it.name == copy.name } }
        // Deleting removes the copy's directory while the original profile stays findable.
        assertFalse(repository.profileDir(copy).exists())
        assertNotNull(repository.findProfile(name))
    }

    @Test
    fun aRoutingLinkOffersTheProfileSavingAddsItAndABadLinkIsRefused() = runBlocking {
        val handler = koin.get<DeepLinkHandler>()
        // This is valid Base64 whose text is not profile JSON. The fixed 500 ms delay gives the
        // handler time to process it before checking that no profile is pending.
        handler.handle("incy://routing/add/" + Base64.getEncoder().encodeToString("not a profile".toByteArray()))
        delay(500)
        assertNull(handler.pendingProfile.value)

        val offered = RoutingProfile(name = name, blockDomains = listOf("domain:ads.example"))
        val json = Json.encodeToString(RoutingProfile.serializer(), offered)
        // The valid profile is encoded as URL-safe Base64 without padding, so the handler accepts
        // that form.
        handler.handle("incy://routing/add/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()))
        eventually { handler.pendingProfile.value != null }
        val pending = handler.pendingProfile.value!!
        assertEquals(offered, pending)

        // failed starts true, so the assert shows that run set it to false.
        val failed = mutableStateOf(true)
        ImportProfileAction(repository, pending, mutableStateOf(""), failed, mutableStateOf(true)).run()
        assertFalse(failed.value)
        assertEquals(offered, listed(name))
    }

    @Test
    fun geoFilesDownloadShowTheirTimeAndTheCoreIsPointedAtThem() = runBlocking {
        val geoIp = serve("geoip", "/geoip.dat")
        val geoSite = serve("geosite", "/geosite.dat")
        val profile = RoutingProfile(name = name)
        val downloading = mutableStateOf(false)
        // The action is invoked directly with the two download URLs. The checks below show it
        // saves both files in the profile's directory, records an update time, and points
        // AppPaths.overrideDir there.
        ApplyProfileAction(
            routing, profile, downloading,
            mutableStateOf("http://127.0.0.1:${geoIp.address.port}/geoip.dat"),
            mutableStateOf("http://127.0.0.1:${geoSite.address.port}/geosite.dat"),
        )()
        val dir = repository.profileDir(profile)
        assertEquals("geoip", File(dir, "geoip.dat").readText())
        assertEquals("geosite", File(dir, "geosite.dat").readText())
        assertNotNull(routing.geoUpdatedAt(profile))
        assertEquals(dir.absolutePath, AppPaths.overrideDir)

        // Update downloads from the URLs as edited, not from those the profile was opened with.
        val newGeoIp = serve("geoip 2", "/geoip.dat")
        // Only a new geoip URL is given and geosite is left empty. The check covers only that
        // geoip.dat now has the new content.
        SaveProfileAction(profile, routing, downloading, mutableStateOf("http://127.0.0.1:${newGeoIp.address.port}/geoip.dat"), mutableStateOf(""))()
        assertEquals("geoip 2", File(dir, "geoip.dat").readText())
        listOf(geoIp, geoSite, newGeoIp).forEach { it.stop(0) }
    }
}
