/*
 * Pings a single config once with the given timeout, method and probe URL, returning PingRunner's
 * latency or null.
 */
package llc.itdev.incy.ping

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.core.PingRunner

class PingConfigAction(
    private val config: VLESSConfig,
    private val timeoutMs: Int,
    private val method: String,
    private val viewModel: ServersViewModel,
    private val pingUrl: String,
) {
    /**
     * The view model builds the proxy probe configuration for this config and method on every
     * call.
     */
    suspend operator fun invoke(): Int? {
        // The resolved address is left at its default value.
        return PingRunner.ping(
            address = config.address,
            port = config.port,
            network = config.network,
            rawJson = config.rawJson,
            timeoutMs = timeoutMs,
            resolvedAddr = config.address,
            probeType = method,
            xrayJson = viewModel.proxyProbeConfig(config, method),
            probeUrl = pingUrl,
        )
    }
}
