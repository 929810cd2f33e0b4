/*
 * Tests one config within a batch. It waits for a shared semaphore permit and pings using the
 * pre-resolved address. It then records the latency in the shared results map and in the view
 * model's config store. Finally, it drops the id from the busy set and returns the permit.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.core.PingRunner

class TestConfigAction(
    private val semaphore: Semaphore,
    private val dnsMap: Map<String, String>,
    private val config: VLESSConfig,
    private val timeoutMs: Int,
    private val method: String,
    private val viewModel: ServersViewModel,
    private val pingUrl: String,
    private val results: MutableMap<String, Int>,
) {
    suspend operator fun invoke() {
        semaphore.acquire()
        try {
            // An address missing from the DNS map is pinged by its raw value.
            val resolvedAddress = dnsMap[config.address] ?: config.address
            val latency = PingRunner.ping(
                config.address,
                config.port,
                config.network,
                config.rawJson,
                timeoutMs,
                resolvedAddress,
                method,
                viewModel.proxyProbeConfig(config, method),
                pingUrl,
            )
            // A null latency is stored as -1, so both the results map and the store always receive
            // an Int.
            val normalizedLatency = latency ?: -1
            results[config.id] = normalizedLatency
            viewModel.configStore.setPing(config.id, normalizedLatency)
        } finally {
            // The busy set is replaced under the mutex so concurrent removals do not overwrite
            // each other; in finally, so a throwing ping or save cannot leave the id busy.
            viewModel.busyMutex.withLock {
                viewModel.mutableBusyConfigIds.value = viewModel.mutableBusyConfigIds.value - config.id
            }
            semaphore.release()
        }
    }
}
