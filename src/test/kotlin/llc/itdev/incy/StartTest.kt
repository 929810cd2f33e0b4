package llc.itdev.incy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.service.VpnController
import org.koin.core.context.stopKoin
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StartTest {
    private val koin = startTestGraph()

    init {
        // This instance has to hold the lock, so the child process started by secondStart finds a
        // running instance and hands its arguments over.
        assertTrue(SingleInstance.tryAcquire(emptyArray()))
    }

    @AfterTest
    fun stop() = stopKoin()

    /** Starts the program a second time, as a user would; it forwards its arguments and exits. */
    private fun secondStart(vararg args: String): Int {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child uses the same java binary and classpath as the test JVM, so it runs the same
        // code. Its output is discarded so a full pipe cannot stall it.
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "llc.itdev.incy.MainKt") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // waitFor returns false on timeout. Asserting first means exitValue is never read from a
        // process that is still alive, which would throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue()
    }

    @Test
    fun aSecondStartAsksTheFirstToShowAndHandsOnItsLink() = runBlocking {
        // The collector starts on IO before the second start. The short sleep gives it time to
        // subscribe before the child sends anything.
        val shown = async(Dispatchers.IO) { withTimeout(60_000) { SingleInstance.events.first { it == "__SHOW__" } } }
        Thread.sleep(200)
        assertEquals(0, secondStart())
        shown.await()

        val server = serve(base64Lines(shareLinks(443)))
        // Runs in its own scope so it can be cancelled once the subscription appears.
        val links = CoroutineScope(Dispatchers.IO).launch { SingleInstance.events.collect(DeepLinkCollector(koin.get<DeepLinkHandler>())) }
        Thread.sleep(200)
        assertEquals(0, secondStart("incy://add/${server.url}"))
        // The import happens asynchronously, so this polls until exactly one subscription is
        // stored.
        eventually(30_000) { koin.get<SubscriptionRepository>().getSubscriptions().first().size == 1 }
        links.cancel()
        server.stop(0)
    }

    @Test
    fun theTrayConnectsTheSelectedServer() = runBlocking {
        val target = listener()
        val store = koin.get<ConfigStore>()
        koin.get<SubscriptionRepository>().importLinks(shareLinks(target.localPort).take(1))
        koin.get<PreferencesManager>().setConnectMode("proxy_only")
        store.selectConfig(store.configsFlow().first().single().id)
        val vpn = koin.get<VpnViewModel>()
        connectAction(vpn, awaitSelectedConfig(vpn))
        // Both state changes are asynchronous and are polled with the default 10 s limit.
        eventually { VpnController.connectionState.value == ConnectionState.CONNECTED }
        VpnController.disconnect()
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED }
        target.close()
    }
}
