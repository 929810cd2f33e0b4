/*
 * Tests a batch of configs concurrently and returns each latency keyed by config id. It reads
 * timeout, method and probe URL from preferences, then marks every id busy and resolves all
 * addresses once. It starts one TestConfigAction per config in the caller's scope, bounded by a
 * shared semaphore, and waits for all of them.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.core.PingRunner

class TestConfigsAction(
    private val viewModel: ServersViewModel,
    private val configs: List<VLESSConfig>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<String, Int> {
        val preferences = viewModel.preferences
        // The preference is in seconds, so 5 becomes 5000 ms.
        val timeoutMs = preferences.pingTimeoutSeconds().first() * 1000
        val method = preferences.getPingMethod().first()
        val pingUrl = preferences.pingUrl().first()
        val results = linkedMapOf<String, Int>()
        viewModel.busyMutex.withLock {
            viewModel.mutableBusyConfigIds.value = configs.map { it.id }.toSet()
        }
        val dnsMap = PingRunner.resolveAddresses(configs.map { it.address })
        // Proxy-based methods are limited to 20 concurrent checks
        val concurrency = if (method == "proxy_get" || method == "proxy_head") 20 else configs.size.coerceAtLeast(1)
        val semaphore = Semaphore(concurrency)
        configs.map { cfg ->
            scope.async {
                TestConfigAction(semaphore, dnsMap, cfg, timeoutMs, method, viewModel, pingUrl, results)()
            }
        }.awaitAll()
        return results
    }
}
