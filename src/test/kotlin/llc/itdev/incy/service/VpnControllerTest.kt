/*
 * Runs two checks on the tunnel layer. The first connects VpnController in proxy-only mode to a
 * local listener. It then checks that local port 10808 accepts connections while connected and
 * refuses them after disconnect. The second feeds a custom config with several outbounds, one
 * untagged and two dialing through a fragment outbound, to XrayConfigBuilder. It checks that every
 * derived config routes and dials only to tags it contains.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import org.json.JSONObject
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith

class VpnControllerTest {
    @Test
    fun connectsInProxyOnlyModeAndDisconnectFreesThePort() {
        val server = listener()
        val config = VLESSConfig(name = "Local", address = "127.0.0.1", port = server.localPort, uuid = "0b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b")
        val json = XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)

        // The test calls beginConnecting before connect and then waits on the shared
        // connectionState flow rather than on a return value.
        VpnController.beginConnecting()
        VpnController.connect(config, json, ConnectMode.PROXY_ONLY, true, "", "", "warning")
        eventually { VpnController.connectionState.value == ConnectionState.CONNECTED }
        // Opening a socket to 10808 succeeds only if something listens on that local port while
        // connected.
        Socket("127.0.0.1", 10808).close()

        VpnController.disconnect()
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED }
        // After disconnect the same connection attempt must fail with an IOException, showing the
        // port was released.
        assertFailsWith<java.io.IOException> { Socket("127.0.0.1", 10808).close() }
        server.close()
    }

    @Test
    fun aCustomConfigWithSeveralOutboundsRoutesAndDialsOnlyToOutboundsItHas() {
        // The first outbound has no tag, the balancer and observatory select by "proxy", and two
        // outbounds dial through "fragment". These are the cases where a derived config could name
        // a tag it no longer has.
        val custom = """{"inbounds": [], "observatory": {"subjectSelector": ["proxy"]}, "dns": {"servers": ["1.1.1.1"]},
            "routing": {"balancers": [{"tag": "best", "selector": ["proxy"]}], "rules": []},
            "outbounds": [
              {"protocol": "vless", "streamSettings": {"security": "tls", "sockopt": {"dialerProxy": "fragment"}}},
              {"tag": "proxy-b", "protocol": "trojan", "streamSettings": {"security": "tls", "sockopt": {"dialerProxy": "fragment"}}},
              {"tag": "fragment", "protocol": "freedom", "settings": {"fragment": {"packets": "tlshello"}}}]}"""
        // 10808 is the same local port the first test connects to.
        val patched = XrayConfigBuilder.patchCustomConfig(custom, 10808, null, null, null, "ipv4", null, false, null, null, false)
        for (config in XrayConfigBuilder.buildProxyConfigs(custom) + patched) {
            val json = JSONObject(config)
            val outbounds = json.getJSONArray("outbounds").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            // optString gives an empty string for an untagged outbound. The api tag is included
            // because a rule may send traffic to it.
            val tags = outbounds.map { it.optString("tag") } + json.optJSONObject("api")?.optString("tag")
            val rules = json.getJSONObject("routing").getJSONArray("rules")
            for (i in 0 until rules.length()) assertContains(tags, rules.getJSONObject(i).getString("outboundTag"))
            for (outbound in outbounds) {
                val dialer = outbound.optJSONObject("streamSettings")?.optJSONObject("sockopt")?.optString("dialerProxy").orEmpty()
                // Outbounds without a dialerProxy are skipped, and any named dialer must be one of
                // the present tags.
                if (dialer.isNotEmpty()) assertContains(tags, dialer)
            }
        }
    }
}
