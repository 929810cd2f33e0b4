/*
 * Places the DNS controls inside a section titled "DNS". It forwards the theme colours and all
 * seven state holders by name to DnsSettingsContent, which reads and writes them.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.DNSType

class DnsSettingsItem(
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
    operator fun invoke(scope: LazyItemScope) {
        SettingsSection(title = "DNS") {
            // A new DnsSettingsContent is built on every recomposition, and the trailing ()
            // renders it at once. Rebuilding it loses nothing, because it holds only references to
            // the caller's MutableState objects and no state of its own.
            DnsSettingsContent(
                colors = colors,
                remoteDnsType = remoteDnsType,
                remoteDohUrl = remoteDohUrl,
                remoteIp = remoteIp,
                domesticDnsType = domesticDnsType,
                domesticDohUrl = domesticDohUrl,
                domesticIp = domesticIp,
                fakeDnsEnabled = fakeDnsEnabled
            )()
        }
    }
}
