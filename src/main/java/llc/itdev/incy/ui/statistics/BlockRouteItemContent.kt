/*
 * Renders the block-route editor as two text areas, domains and then IP addresses, with a 12 dp
 * gap between them. Each area reads its text through a helper over its MutableState and sends
 * edits to the matching setter.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BlockRouteItemContent(
    blockDomains: MutableState<String>, blockIps: MutableState<String>
) {
    EditorTextArea("Domains", domains(blockDomains),
        { setDomains(blockDomains, it) }, "geosite:category-ads-all\nad.domain.com")
    Spacer(Modifier.height(12.dp))
    EditorTextArea("IP addresses", ips(blockIps),
        { setIps(blockIps, it) }, "geoip:ads")
}
