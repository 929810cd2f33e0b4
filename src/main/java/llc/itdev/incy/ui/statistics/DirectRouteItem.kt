/*
 * Builds the "Direct (bypass VPN)" card as a green RouteCard. It holds a domains editor, an IP
 * editor and a Bypass LAN switch, and each reads and writes its own MutableState through paired
 * getter and setter helpers. The card counts as selected only while the routing mode is "direct".
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The two numbers after the click handler count the non-blank lines of each text. For example,
 * "geosite:cn\n\ndomain:x.com\n" gives 2, because the empty middle line and the empty trailing
 * line are skipped.
 */
@Composable
internal fun LazyItemScope.DirectRouteItem(
    mode: MutableState<String?>, domains: MutableState<String>,
    ips: MutableState<String>, bypassLan: MutableState<Boolean>
) =
    RouteCard("Direct (bypass VPN)", Color(0xFF4CAF50),
        routingMode(mode) == "direct",
        // Tapping the selected mode again clears it
        { setRoutingMode(mode, if (routingMode(mode) == "direct") null else "direct") },
        directDomains(domains).lines().count { it.isNotBlank() },
        directIps(ips).lines().count { it.isNotBlank() }) {
        EditorTextArea("Domains", directDomains(domains),
            { setDirectDomains(domains, it) }, "geosite:cn\ndomain:example.com")
        Spacer(Modifier.height(12.dp))
        EditorTextArea("IP addresses", directIps(ips),
            { setDirectIps(ips, it) }, "geoip:cn\n10.0.0.0/8")
        Spacer(Modifier.height(12.dp))
        // The Bypass LAN state comes from directBypassLan, and toggling the switch passes the new
        // value to setDirectBypassLan.
        SwitchRow("Bypass LAN", "Skip private IP ranges",
            directBypassLan(bypassLan), { setDirectBypassLan(bypassLan, it) })
    }
