/*
 * Builds the "Proxy" RouteCard, coloured by the theme's proxy colour. It is selected while the
 * routing mode is "proxy", and tapping it toggles the mode between "proxy" and null. The card
 * holds domain and IP editors and shows their non-blank line counts.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Unlike the direct card, the colour comes from AppColors, and this card has no Bypass LAN switch.
 */
@Composable
internal fun LazyItemScope.ProxyRouteItem(
    colors: AppColors, mode: MutableState<String?>,
    domains: MutableState<String>, ips: MutableState<String>
) =
    RouteCard("Proxy", colors.getProxyColor(),
        routingMode(mode) == "proxy",
        // Tapping the selected mode again clears it
        { setRoutingMode(mode, if (routingMode(mode) == "proxy") null else "proxy") },
        proxyDomains(domains).lines().count { it.isNotBlank() },
        proxyIps(ips).lines().count { it.isNotBlank() }) {
        EditorTextArea("Domains", proxyDomains(domains),
            { setProxyDomains(domains, it) }, "geosite:google\ndomain:telegram.org")
        Spacer(Modifier.height(12.dp))
        EditorTextArea("IP addresses", proxyIps(ips),
            { setProxyIps(ips, it) }, "geoip:us\n8.8.8.8")
    }
