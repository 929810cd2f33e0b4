/*
 * Checks that PingRunner.ping returns a non-null delay for a local port with a listening socket.
 * It returns null for a port with nothing listening, using TCP and a 2000 timeout value.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.runBlocking
import llc.itdev.incy.closedPort
import llc.itdev.incy.core.PingRunner
import llc.itdev.incy.listener
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PingRunnerTest {
    @Test
    fun aListenerGivesADelayAndAClosedPortNone() = runBlocking {
        val server = listener()
        assertNotNull(PingRunner.ping("127.0.0.1", server.localPort, "tcp", null, 2000, "127.0.0.1", "tcp", null, ""))
        assertNull(PingRunner.ping("127.0.0.1", closedPort(), "tcp", null, 2000, "127.0.0.1", "tcp", null, ""))
        server.close()
    }
}
