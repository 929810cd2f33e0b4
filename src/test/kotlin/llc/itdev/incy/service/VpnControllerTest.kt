package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertFailsWith

class VpnControllerTest {
    @Test
    fun connectsInProxyOnlyModeAndDisconnectFreesThePort() {
        val server = listener()
        val config = VLESSConfig(name = "Local", address = "127.0.0.1", port = server.localPort, uuid = "0b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b")
        val json = XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)

        VpnController.beginConnecting()
        VpnController.connect(config, json, ConnectMode.PROXY_ONLY, true, "", "", "warning")
        eventually { VpnController.connectionState.value == ConnectionState.CONNECTED }
        Socket("127.0.0.1", 10808).close()

        VpnController.disconnect()
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED }
        assertFailsWith<java.io.IOException> { Socket("127.0.0.1", 10808).close() }
        server.close()
    }
}
