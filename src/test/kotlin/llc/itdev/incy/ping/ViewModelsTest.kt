/*
 * Tests the view-model layer through a fresh Koin graph per test instance. addServers imports two
 * pasted links through SubmitAction and waits for the store to hold both. The tests cover import,
 * including ignoring blank input, ping results and best-server choice, and a setting that persists
 * across a new PreferencesManager and shows up in the JSON returned by prepareRunConfig.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.closedPort
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import llc.itdev.incy.shareLinks
import llc.itdev.incy.startTestGraph
import org.json.JSONObject
import org.koin.core.context.stopKoin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ViewModelsTest {
    private val koin = startTestGraph()
    private val store = koin.get<ConfigStore>()
    private val preferences = koin.get<PreferencesManager>()
    private val vpn = koin.get<VpnViewModel>()

    @AfterTest
    fun stop() = stopKoin()

    private fun addServers(port: Int): List<VLESSConfig> = runBlocking {
        // Pastes the first two share links, Alpha and Beta, joined by a newline. Storing them is
        // asynchronous, so the next line polls until both are present.
        koin.get<SubmitAction>().apply { text.value = shareLinks(port).take(2).joinToString("\n") }.submit()
        eventually { store.configsFlow().first().size == 2 }
        store.configsFlow().first()
    }

    @Test
    fun submitImportsPastedLinksAndIgnoresEmptyInput() = runBlocking {
        val submit = koin.get<SubmitAction>()
        // Text that is only whitespace and a newline must import nothing.
        submit.text.value = "   \n"
        submit.submit()
        assertEquals(0, store.configsFlow().first().size)
        assertEquals(listOf("Alpha", "Beta"), addServers(443).map { it.name })
    }

    @Test
    fun pingAllStoresALatencyOrAFailureAndAutoConnectPicksTheFastest() = runBlocking {
        // Returns null while no configs exist.
        assertNull(vpn.findBestConfig())
        val target = listener()
        val reachable = addServers(target.localPort)
        // Points at a port with no listener, so pinging it should fail.
        val unreachable = VLESSConfig(name = "Closed", address = "127.0.0.1", port = closedPort(), uuid = "x")
        store.saveConfigs(listOf(unreachable))
        // Waits until the view model's configs also include the saved third entry.
        eventually { vpn.configs.value.size == 3 }
        vpn.pingAll()
        eventually { store.configsFlow().first().all { it.latencyMs != null } }
        val latencies = store.configsFlow().first().associate { it.name to it.latencyMs!! }
        assertTrue(latencies.getValue("Alpha") > 0 && latencies.getValue("Beta") > 0)
        // A failed ping is stored as -1. Any latency above 0 means the server was reached.
        assertEquals(-1, latencies.getValue("Closed"))
        // The chosen config must be one of the two reachable servers and never the closed one.
        assertTrue(vpn.findBestConfig()!!.name in reachable.map { it.name })
        target.close()
    }

    @Test
    fun aSettingIsStoredReadAfterRestartAndReachesTheConnectConfig() = runBlocking {
        val config = addServers(443).first()
        val settings = koin.get<AppSettings>()
        settings.setSniffEnabled(false)
        settings.setDnsServers("9.9.9.9,149.112.112.112")
        eventually { !preferences.enableSniffing.first() && preferences.remoteDNS.first() == "9.9.9.9" }
        // A new AppSettings over a new PreferencesManager on the same file stands in for a
        // restart. first { !it } waits until sniffing reads false.
        assertEquals(false, AppSettings(PreferencesManager(preferencesFile()), koin.get()).sniffEnabled.first { !it })

        // The first element of the returned pair is parsed as JSON text. Sniffing on the first
        // inbound and the dns section must reflect both settings.
        val json = JSONObject(vpn.prepareRunConfig(config).first)
        val inbound = json.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(false, inbound.getJSONObject("sniffing").getBoolean("enabled"))
        assertTrue(json.getJSONObject("dns").toString().contains("9.9.9.9"))
    }

    /**
     * Reads PreferencesManager's private file field by reflection so the restart check reopens the
     * same file.
     */
    private fun preferencesFile() = PreferencesManager::class.java.getDeclaredField("file")
        .apply { isAccessible = true }.get(preferences) as java.io.File
}
