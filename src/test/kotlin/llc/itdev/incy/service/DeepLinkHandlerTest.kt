package llc.itdev.incy.service

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.base64Lines
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import llc.itdev.incy.serve
import llc.itdev.incy.shareLinks
import llc.itdev.incy.startTestGraph
import llc.itdev.incy.url
import org.koin.core.context.stopKoin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class DeepLinkHandlerTest {
    private val koin = startTestGraph()
    private val handler = koin.get<DeepLinkHandler>()
    private val subscriptions = koin.get<SubscriptionRepository>()
    private val store = koin.get<ConfigStore>()

    @AfterTest
    fun stop() = stopKoin()

    @Test
    fun addsASubscriptionConnectsDisconnectsAndRefusesUnknownLinks() {
        val target = listener()
        val server = serve(base64Lines(shareLinks(target.localPort)))
        // The subscription URL follows the add/ prefix as it is, without encoding.
        handler.handle("incy://add/${server.url}")
        eventually { runBlocking { store.configsFlow().first().size == 3 } }
        runBlocking {
            // Proxy-only mode is set and the first stored config is selected before the connect
            // link, so connect has a server and a mode to use.
            koin.get<PreferencesManager>().setConnectMode("proxy_only")
            store.selectConfig(store.configsFlow().first().first().id)
        }

        handler.handle("incy://connect")
        eventually { VpnController.connectionState.value == ConnectionState.CONNECTED }
        handler.handle("incy://disconnect")
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED }

        handler.handle("incy://no-such-action/x")
        handler.handle("not a link")
        // Exactly one subscription, the one added, remains, so neither bad link added or removed
        // anything.
        assertEquals(listOf(server.url), runBlocking { subscriptions.getSubscriptions().first().map { it.url } })
        server.stop(0)
        target.close()
    }
}
