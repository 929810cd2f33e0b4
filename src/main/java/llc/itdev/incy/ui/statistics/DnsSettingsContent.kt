/*
 * Renders DNS settings in two parallel blocks, remote (proxy) first and then domestic (direct),
 * followed by a FakeDNS switch. Each block has a type selector and one address field whose meaning
 * depends on the selected type: a DoH URL when the type is DOH, and an IP address otherwise. Every
 * value lives in a caller-owned MutableState, so changing the type only swaps which field is
 * shown, and the hidden field keeps its text.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.DNSType

class DnsSettingsContent(
    private val colors: AppColors,
    private val remoteDnsType: MutableState<DNSType>,
    private val remoteDohUrl: MutableState<String>,
    private val remoteIp: MutableState<String>,
    private val domesticDnsType: MutableState<DNSType>,
    private val domesticDohUrl: MutableState<String>,
    private val domesticIp: MutableState<String>,
    private val fakeDnsEnabled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Text(
            "Remote DNS (proxy)",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.primary(),
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // The selector writes the chosen type into remoteDnsType, and the branch below reads that
        // value to pick the input field.
        DnsTypeSelector(
            type = remoteDnsType.value,
            onSelect = { remoteDnsType.value = it },
            color = colors.primary()
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Any DNSType other than DOH falls through to the IP field. Reading remoteDnsType.value
        // here makes the field swap on the next recomposition after the selector changes it.
        if (remoteDnsType.value == DNSType.DOH) {
            SettingsTextField(
                label = "URL (DoH)",
                value = remoteDohUrl.value,
                onValueChange = { remoteDohUrl.value = it },
                placeholder = "https://cloudflare-dns.com/dns-query"
            )
        } else {
            // The IP text is stored in remoteIp, apart from remoteDohUrl, so switching between
            // types keeps both entries.
            SettingsTextField(
                label = "IP address",
                value = remoteIp.value,
                onValueChange = { remoteIp.value = it },
                placeholder = "1.1.1.1"
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
        HorizontalDivider(color = colors.divider())
        Spacer(modifier = Modifier.height(16.dp))

        // The domestic heading and selector share a fixed green instead of colors.primary(), while
        // the dividers still use the theme colour.
        Text(
            "Domestic DNS (direct)",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF4CAF50),
            modifier = Modifier.padding(bottom = 8.dp)
        )

        DnsTypeSelector(
            type = domesticDnsType.value,
            onSelect = { domesticDnsType.value = it },
            color = Color(0xFF4CAF50)
        )

        Spacer(modifier = Modifier.height(12.dp))

        // This branch works like the remote one, but it is driven by domesticDnsType and writes
        // only to the domestic state holders.
        if (domesticDnsType.value == DNSType.DOH) {
            SettingsTextField(
                label = "URL (DoH)",
                value = domesticDohUrl.value,
                onValueChange = { domesticDohUrl.value = it },
                placeholder = "https://dns.google/dns-query"
            )
        } else {
            SettingsTextField(
                label = "IP address",
                value = domesticIp.value,
                onValueChange = { domesticIp.value = it },
                placeholder = "8.8.8.8"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider(color = colors.divider())
        Spacer(modifier = Modifier.height(12.dp))

        // The FakeDNS toggle does not depend on either DNS type and only flips fakeDnsEnabled.
        SettingsSwitch(
            title = "FakeDNS",
            subtitle = "Speeds up connections (experimental)",
            checked = fakeDnsEnabled.value,
            onCheckedChange = { fakeDnsEnabled.value = it }
        )
    }
}
