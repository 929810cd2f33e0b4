/*
 * Exercises the view models behind the home and servers screens on a test dependency graph.
 * Subscriptions are added through SubmitAction from a local HTTP server serving base64 share
 * links. The tests then check grouping under subscriptions, import failures, connecting from the
 * home view, pinging, search, favourites, rename, delete, and subscription edit, ordering and
 * deletion. Most checks poll with eventually because the view models update their flows
 * asynchronously. Koin is stopped after each test.
 */
package llc.itdev.incy.ui

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.base64Lines
import llc.itdev.incy.closedPort
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.serve
import llc.itdev.incy.service.VpnController
import llc.itdev.incy.shareLinks
import llc.itdev.incy.startTestGraph
import llc.itdev.incy.ui.notice.ErrorNotifier
import llc.itdev.incy.url
import org.koin.core.context.stopKoin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The view-model paths of the home and servers screens. */
class HomeServersTest {
    private val koin = startTestGraph()
    private val store = koin.get<ConfigStore>()
    private val servers = koin.get<ServersViewModel>()
    private val vpn = koin.get<VpnViewModel>()

    @AfterTest
    fun stop() = stopKoin()

    /** Adds a subscription serving [lines] through the add screen's input and returns it. */
    private fun addSubscription(lines: List<String>, extra: String = ""): Subscription = runBlocking {
        // The count before adding lets the helper detect exactly one new subscription, which it
        // then takes as the last in the list.
        val before = servers.subscriptions.first().size
        val server = serve(base64Lines(lines))
        // Extra text is appended to the URL in the same input, so pasted share links can be
        // submitted together with a subscription URL.
        koin.get<SubmitAction>().apply { text.value = server.url + extra }.submit()
        eventually { servers.subscriptions.first().size == before + 1 }
        val added = servers.subscriptions.first().last()
        // Waits until every served line is a stored config under the new subscription before the
        // server is stopped.
        eventually { store.configsFlow().first().count { it.subscriptionId == added.id } == lines.size }
        server.stop(0)
        added
    }

    @Test
    fun aSubscriptionUrlAndPastedLinksArriveGroupedUnderTheirSubscription() = runBlocking {
        // The newline-separated vless link belongs to no subscription, so it should land in the
        // null group.
        val subscription = addSubscription(shareLinks(443), "\nvless://7b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b@127.0.0.1:443?type=tcp#Loose")
        // Three configs from the subscription plus the loose link make four.
        eventually { servers.configs.first().size == 4 }
        // groupBy keeps list order within each group, so the expected lists also check ordering.
        val groups = servers.configs.first().groupBy({ it.subscriptionId }, { it.name })
        assertEquals(listOf("Alpha", "Beta", "Gamma"), groups[subscription.id])
        assertEquals(listOf("Loose"), groups[null])
    }

    @Test
    fun importingNoValidLinkReportsTheFailure() {
        servers.importSubscriptions(listOf("not a link"))
        // The failure is reported through the global ErrorNotifier, not a return value.
        eventually { ErrorNotifier.current.value?.message == "No valid links" }
    }

    @Test
    fun homeShowsTheSessionAndTheSubscriptionOfTheConnectedServer() = runBlocking {
        val target = listener()
        val subscription = addSubscription(shareLinks(target.localPort))
        val config = store.configsFlow().first().first()
        koin.get<PreferencesManager>().setConnectMode("proxy_only")
        vpn.selectConfig(config)
        // Selecting a config also resolves the subscription it came from, which the home screen
        // shows.
        eventually { vpn.activeSubscription.first()?.id == subscription.id }
        eventually { vpn.selectedConfig.value?.id == config.id }
        vpn.toggleConnection()
        eventually { VpnController.connectionState.value == ConnectionState.CONNECTED }
        // connectedSince is set while connected and cleared again after the toggle disconnects.
        assertNotNull(vpn.connectedSince.value)
        vpn.toggleConnection()
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED }
        assertNull(vpn.connectedSince.value)
        target.close()
    }

    @Test
    fun pingAllAndPingOneShowLatenciesOnTheRows() = runBlocking {
        val target = listener()
        // closedPort gives a port with nothing listening, so the Down server cannot be reached.
        val dead = closedPort()
        addSubscription(listOf(
            "vless://0b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b@127.0.0.1:${target.localPort}?type=tcp#Up",
            "vless://1b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b@localhost:$dead?type=tcp#Down",
        ))
        eventually { servers.configs.first().size == 2 }
        servers.pingAllConfigs()
        // Waits until every row has a result: a reachable server gets a positive delay and an
        // unreachable one gets -1.
        eventually { servers.configs.first().all { it.latencyMs != null } }
        val latencies = servers.configs.first().associate { it.name to it.latencyMs!! }
        assertTrue(latencies.getValue("Up") > 0)
        assertEquals(-1, latencies.getValue("Down"))

        val up = servers.configs.first().first { it.name == "Up" }
        // Clearing the stored ping first means the later positive value can only come from
        // pingConfig.
        store.setPing(up.id, null)
        servers.pingConfig(up)
        eventually { (store.findConfig(up.id)?.latencyMs ?: 0) > 0 }
        target.close()
    }

    @Test
    fun searchFavouriteRenameAndDeleteAServer() = runBlocking {
        addSubscription(shareLinks(443))
        eventually { servers.configs.first().size == 3 }
        // "bet" matches only "Beta" among Alpha, Beta and Gamma, so the search ignores case.
        servers.setSearchQuery("bet")
        eventually { servers.configs.first().map { it.name } == listOf("Beta") }
        val beta = servers.configs.first().single()
        servers.setSearchQuery("")
        eventually { servers.configs.first().size == 3 }

        servers.favoriteIds.first()
        servers.toggleFavorite(beta)
        // Favourites are tracked by the config's key, not its id.
        eventually { beta.key in servers.favoriteIds.first() }

        servers.renameConfig(beta, "Renamed")
        eventually { store.findConfig(beta.id)?.name == "Renamed" }

        servers.deleteConfig(beta)
        // Deleting Beta leaves the other two in their original order.
        eventually { servers.configs.first().map { it.name } == listOf("Alpha", "Gamma") }
    }

    @Test
    fun editReorderAndDeleteSubscriptions() = runBlocking {
        val first = addSubscription(shareLinks(443))
        val second = addSubscription(shareLinks(8443))

        // 6 * 3_600_000 ms is six hours. Saving a copy with customName changes what displayName
        // returns.
        servers.saveSubscription(first.copy(customName = "Main", updateInterval = 6 * 3_600_000L))
        eventually { servers.subscriptions.first().first().displayName == "Main" }
        assertEquals(6 * 3_600_000L, servers.subscriptions.first().first().updateInterval)

        // The order is given as subscription URLs, not ids. Here the second subscription is moved
        // ahead of the first.
        servers.saveSortOrder(listOf(second.url, first.url))
        eventually { servers.subscriptions.first().map { it.id } == listOf(second.id, first.id) }

        servers.deleteSubscription(second)
        eventually { servers.subscriptions.first().map { it.id } == listOf(first.id) }
        // Deleting a subscription also removes its configs from the store.
        assertTrue(store.configsFlow().first().none { it.subscriptionId == second.id })
    }
}
