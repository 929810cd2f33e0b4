/*
 * Tests subscription storage wired by hand over a temporary database and preferences file, with no
 * Koin graph. One test follows a subscription through add, refresh and delete and checks that the
 * selection survives the refresh. Another checks that an empty body and a repeated URL are both
 * refused without adding configs. The last checks that preferences written by one
 * PreferencesManager are read back by a new one on the same file.
 */
package llc.itdev.incy.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.base64Lines
import llc.itdev.incy.data.local.LocalSubscriptionStore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RemoteSubscriptionSource
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.serve
import llc.itdev.incy.shareLinks
import llc.itdev.incy.tempDatabase
import llc.itdev.incy.url
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SubscriptionDataTest {
    private val dir = Files.createTempDirectory("incy").toFile()
    private val database = tempDatabase(dir)
    private val preferences = PreferencesManager(File(dir, "preferences.json"))
    private val store = ConfigStore(database, preferences)
    /**
     * The repository and ConfigStore share the same database and preferences, so configs the
     * repository imports show up in the store's flows.
     */
    private val source = SubscriptionRepository(LocalSubscriptionStore(database), RemoteSubscriptionSource(), store, preferences = preferences)

    @Test
    fun addRefreshAndDeleteASubscription() = runBlocking {
        val server = serve(base64Lines(shareLinks(443)))
        try {
            assertTrue(source.addSubscription(server.url).isSuccess)
            val subscription = source.getSubscriptions().first().single()
            val configs = store.configsFlow().first()
            // Configs keep the order of the served links, one per protocol.
            assertEquals(listOf(ProxyProtocol.VLESS, ProxyProtocol.TROJAN, ProxyProtocol.SHADOWSOCKS), configs.map { it.protocol })
            assertTrue(configs.all { it.subscriptionId == subscription.id })

            // Selects Beta before refreshing. The asserts after the refresh expect the selection
            // still to resolve to Beta and the count to stay at 3 rather than double.
            store.selectConfig(configs[1].id)
            assertTrue(source.refreshSubscription(server.url).isSuccess)
            assertEquals("Beta", store.selectedConfigFlow().first()?.name)
            assertEquals(3, store.configsFlow().first().size)

            // Deleting the subscription removes its configs too.
            source.deleteSubscription(server.url)
            assertTrue(source.getSubscriptions().first().isEmpty())
            assertTrue(store.configsFlow().first().isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refusesAnEmptyBodyAndADuplicate() = runBlocking {
        val empty = serve("")
        val good = serve(base64Lines(shareLinks(443)))
        try {
            // A body with no links counts as a failure and stores nothing.
            assertTrue(source.addSubscription(empty.url).isFailure)
            assertTrue(store.configsFlow().first().isEmpty())
            assertTrue(source.addSubscription(good.url).isSuccess)
            // Adding the same URL a second time fails and leaves the count at 3.
            assertTrue(source.addSubscription(good.url).isFailure)
            assertEquals(3, store.configsFlow().first().size)
        } finally {
            empty.stop(0)
            good.stop(0)
        }
    }

    @Test
    fun preferencesSurviveARestart() = runBlocking {
        // Uses its own file so the values do not mix with the class-level preferences.
        val file = File(dir, "prefs-restart.json")
        PreferencesManager(file).apply {
            setPingTimeoutSeconds(9)
            setLanguage("ru")
            setEnableSniffing(false)
        }
        // A new manager on the same file stands in for a restart. It must read the values the
        // first one wrote.
        val reopened = PreferencesManager(file)
        assertEquals(9, reopened.pingTimeoutSeconds().first())
        assertEquals("ru", reopened.language.first())
        assertEquals(false, reopened.enableSniffing.first())
    }
}
