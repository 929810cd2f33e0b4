/*
 * Draws the tunnel part of the settings screen as a callable object. Calling it with a column
 * scope draws toggle rows, dropdowns, text fields and expandable rows in a fixed order. Flag and
 * text values arrive as Compose State or are collected from AppSettings state flows, so each
 * recomposition reads current values. Every edit is passed to an AppSettings setter through a thin
 * private wrapper. Sub-settings appear only while their parent toggle reads true, and the
 * expansion flags for the mode and DNS rows are caller-owned MutableState flipped here.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * The object holds only constructor references. The routing, fragmentation, mux, sniff, mode and DNS
 * states are only read here. modeExpandedState and dnsExpandedState are the only states this class
 * writes directly.
 */
class TunnelSettingsBody(
    private val strings: AppStrings,
    private val viewModel: AppSettings,
    private val onNavigate: (SettingsDestination) -> Unit,
    private val theme: AppColors,
    private val routingEnabledState: State<Boolean>,
    private val fragmentationEnabledState: State<Boolean>,
    private val muxEnabledState: State<Boolean>,
    private val sniffEnabledState: State<Boolean>,
    private val modeState: State<String>,
    private val modeExpandedState: MutableState<Boolean>,
    private val dnsState: State<String>,
    private val dnsExpandedState: MutableState<Boolean>,
) {
    /**
     * Must run in a composable context because it calls collectAsState and remember. The order of
     * calls below is the order on screen.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            title = strings.ruleRoutingTitle,
            subtitle = strings.ruleRoutingSubtitle,
            checked = readFlagState(routingEnabledState),
            onCheckedChange = { setRoutingEnabled(viewModel, it) },
        )
        // The routing entry appears only while the routing flag is true. It reads the same state as
        // the switch above, so both update in the same recomposition.
        if (readFlagState(routingEnabledState)) {
            SettingsRow(
                title = strings.routingTitle,
                subtitle = strings.routingSubtitle,
                onClick = { navigateToRouting(onNavigate) },
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline.copy(alpha = 0.5f),
        )
        SettingsRow(
            title = strings.fragmentationTitle,
            subtitle = strings.fragmentationSubtitle,
            checked = readFlagState(fragmentationEnabledState),
            onCheckedChange = { setFragmentationEnabled(viewModel, it) },
        )
        // The collectAsState calls sit inside this branch, so these flows are collected only while
        // fragmentation is on. Turning the flag off drops the collection when the branch leaves
        // composition.
        if (readFlagState(fragmentationEnabledState)) {
            val packetType = viewModel.packetType.collectAsState()
            val packetLength = viewModel.packetLength.collectAsState()
            val interval = viewModel.interval.collectAsState()
            // The dropdown shows the stored value as is and offers only this fixed list, whose
            // chosen entry goes to setPacketType.
            SettingsDropdown(
                label = "Packets",
                value = packetType.value,
                options = listOf("tlshello", "1-1", "1-2", "1-3"),
                onSelect = { setPacketType(viewModel, it) },
            )
            // Length and interval stay raw strings and are passed on unparsed, unlike the UDP
            // concurrency fields further down.
            SettingsTextField(
                label = "Length",
                value = packetLength.value,
                onValue = { setPacketLength(viewModel, it) },
            )
            SettingsTextField(
                label = "Interval",
                value = interval.value,
                onValue = { setInterval(viewModel, it) },
            )
            val decoyEnabled = viewModel.decoyEnabled.collectAsState()
            SettingsRow(
                title = strings.noisesTitle(),
                subtitle = strings.noisesSubtitle(),
                checked = readFlagState(decoyEnabled),
                onCheckedChange = { setDecoyEnabled(viewModel, it) },
            )
            // These fields are nested under two checks, so they render only when both
            // fragmentationEnabledState and decoyEnabled are true.
            if (readFlagState(decoyEnabled)) {
                val noiseType = viewModel.noiseType.collectAsState()
                val noisePacket = viewModel.noisePacket.collectAsState()
                val noiseDelay = viewModel.noiseDelay.collectAsState()
                SettingsDropdown(
                    label = "Type",
                    value = noiseType.value,
                    options = listOf("rand", "str", "base64", "hex"),
                    onSelect = { setNoiseType(viewModel, it) },
                )
                SettingsTextField(
                    label = "Packet",
                    value = noisePacket.value,
                    onValue = { setNoisePacket(viewModel, it) },
                )
                SettingsTextField(
                    label = "Delay",
                    value = noiseDelay.value,
                    onValue = { setNoiseDelay(viewModel, it) },
                )
            }
        }
        SettingsRow(
            title = strings.muxTitle,
            subtitle = strings.muxSubtitle,
            checked = readFlagState(muxEnabledState),
            onCheckedChange = { setMuxEnabled(viewModel, it) },
        )
        // Mux sub-fields depend only on muxEnabledState and are independent of the fragmentation block
        // above.
        if (readFlagState(muxEnabledState)) {
            val concurrency = viewModel.concurrency.collectAsState()
            val xudpConcurrency = viewModel.xudpConcurrency.collectAsState()
            val udp443Action = viewModel.udp443Action.collectAsState()
            // Integer settings are shown with toString and parsed back by setConcurrency, so "12"
            // stores 12 while "12a" stores nothing.
            SettingsTextField(
                label = "Concurrency",
                value = concurrency.value.toString(),
                onValue = { setConcurrency(viewModel, it) },
            )
            SettingsTextField(
                label = "XUDP Concurrency",
                value = xudpConcurrency.value.toString(),
                onValue = { setXudpConcurrency(viewModel, it) },
            )
            SettingsDropdown(
                label = "XUDP Proxy UDP443",
                value = udp443Action.value,
                options = listOf("reject", "allow", "skip"),
                onSelect = { setUdp443Action(viewModel, it) },
            )
        }
        SettingsRow(
            title = strings.sniffTitle,
            subtitle = strings.sniffSubtitle,
            checked = readFlagState(sniffEnabledState),
            onCheckedChange = { setSniffEnabled(viewModel, it) },
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline.copy(alpha = 0.5f),
        )
        // This row has no checked state. Tapping it only sends PER_APP_PROXY to onNavigate.
        SettingsRow(
            title = strings.perAppProxyTitle,
            subtitle = strings.perAppProxySubtitle,
            onClick = { navigateToProxy(onNavigate) },
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline.copy(alpha = 0.5f),
        )
        // The mode text is upper-cased for display only, so a stored "abc" shows as "ABC".
        // ModeSelectorContent still receives the original modeState.
        ExpandableSettingsRow(
            label = strings.modeTitle,
            value = modeState.value.uppercase(),
            expanded = readFlagState(modeExpandedState),
            onToggle = { toggleFlag(modeExpandedState) },
            content = { ModeSelectorContent(theme, viewModel, modeState)(this) },
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = theme.outline.copy(alpha = 0.5f),
        )
        // The preset list is rebuilt on every recomposition. Each pair maps a comma-separated
        // server string to its display name.
        val dnsPresets = listOf(
            "1.1.1.1,8.8.8.8" to "Cloudflare + Google",
            "8.8.8.8,8.8.4.4" to "Google DNS",
            "1.1.1.1,1.0.0.1" to "Cloudflare DNS",
            "9.9.9.9,149.112.112.112" to "Quad9",
        )
        val dnsLabel = dnsPresets.toMap()[dnsState.value] ?: dnsState.value
        // remember keeps these two states across recompositions at this call site. They reset if
        // this part leaves composition, unlike the caller-owned dnsExpandedState. customDns starts
        // empty.
        val customDnsEditorOpen = remember { mutableStateOf(false) }
        val customDns = remember { mutableStateOf("") }
        // The DNS content gets the presets, the caller's DNS state and both remembered states. It
        // is invoked with the expandable row's content receiver.
        ExpandableSettingsRow(
            label = "VPN DNS",
            value = dnsLabel,
            expanded = readFlagState(dnsExpandedState),
            onToggle = { toggleDnsFlag(dnsExpandedState) },
            content = {
                TunnelSelectionContent(
                    dnsPresets,
                    theme,
                    dnsState,
                    viewModel,
                    customDnsEditorOpen,
                    customDns,
                    strings,
                ).run { Content() }
            },
        )
    }

    /**
     * Both navigation helpers pass a fixed destination to the callback and do nothing else.
     */
    private fun navigateToRouting(onNavigate: (SettingsDestination) -> Unit) {
        onNavigate(SettingsDestination.ROUTING)
    }

    private fun navigateToProxy(onNavigate: (SettingsDestination) -> Unit) {
        onNavigate(SettingsDestination.PER_APP_PROXY)
    }

    /**
     * Each setter wrapper from here on passes its argument unchanged to the AppSettings method of
     * the same name.
     */
    private fun setRoutingEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setRoutingEnabled(enabled)
    }

    private fun setFragmentationEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setFragmentationEnabled(enabled)
    }

    private fun setMuxEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setMuxEnabled(enabled)
    }

    private fun setSniffEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setSniffEnabled(enabled)
    }

    private fun setDecoyEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setDecoyEnabled(enabled)
    }

    private fun setPacketType(viewModel: AppSettings, value: String) {
        viewModel.setPacketType(value)
    }

    private fun setPacketLength(viewModel: AppSettings, value: String) {
        viewModel.setPacketLength(value)
    }

    private fun setInterval(viewModel: AppSettings, value: String) {
        viewModel.setInterval(value)
    }

    private fun setNoiseType(viewModel: AppSettings, value: String) {
        viewModel.setNoiseType(value)
    }

    private fun setNoisePacket(viewModel: AppSettings, value: String) {
        viewModel.setNoisePacket(value)
    }

    private fun setNoiseDelay(viewModel: AppSettings, value: String) {
        viewModel.setNoiseDelay(value)
    }

    // Non-numeric input is ignored.
    private fun setConcurrency(viewModel: AppSettings, value: String) {
        // toIntOrNull also returns null for blank text and for numbers outside Int range, so
        // clearing the field or typing "99999999999" leaves the setting unchanged.
        value.toIntOrNull()?.let { viewModel.setConcurrency(it) }
    }

    // Non-numeric input is ignored.
    private fun setXudpConcurrency(viewModel: AppSettings, value: String) {
        // Same parsing rule as setConcurrency, applied to the XUDP value.
        value.toIntOrNull()?.let { viewModel.setXudpConcurrency(it) }
    }

    private fun setUdp443Action(viewModel: AppSettings, value: String) {
        viewModel.setUdp443Action(value)
    }

    /**
     * Reading value during composition subscribes the current recomposition scope, so a later
     * change redraws the rows that depend on it.
     */
    private fun readFlagState(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun toggleFlag(state: MutableState<Boolean>) {
        // Reads, inverts and writes the same MutableState. The write triggers recomposition
        // wherever the expanded argument reads it.
        writeFlag(state, !readFlag(state))
    }

    private fun toggleDnsFlag(state: MutableState<Boolean>) {
        // Same read-invert-write as toggleFlag, applied here to dnsExpandedState.
        writeFlag(state, !readFlag(state))
    }

    // Accessors for the remembered custom-DNS editor states shared with the DNS content.
    companion object {
        /**
         * Public helpers are reachable from outside the class without an instance. They read or
         * write value directly, with no checks.
         */
        fun readFlag(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Any string, including an empty one, is stored exactly as given.
         */
        fun writeText(state: MutableState<String>, value: String) {
            state.value = value
        }

        fun readText(state: MutableState<String>): String {
            return state.value
        }
    }
}
