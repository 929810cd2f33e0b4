package llc.itdev.incy.ping

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.PingClient

class TestConfigLambda(
    private val semaphore: Semaphore,
    private val dnsMap: Map<String, String>,
    private val config: VLESSConfig,
    private val timeoutMs: Int,
    private val method: String,
    private val service: ServersViewModel,
    private val protocol: String,
    private val results: MutableMap<String, Int>,
) {
    suspend operator fun invoke() {
        semaphore.acquire()
        try {
            // A host missing from the resolved map falls back to the host name itself.
            val resolvedAddress = dnsMap[config.address] ?: config.address
            val latency = PingClient.ping(
                config.address,
                config.port,
                config.uuid,
                config.sni,
                timeoutMs,
                resolvedAddress,
                method,
                service.resolveProxyValue(config, method),
                protocol,
            )
            // A failed or timed-out ping is stored as -1, never null, so every tested id gets an
            // entry.
            val normalizedLatency = latency ?: -1
            results[config.id] = normalizedLatency
            service.localRepo.savePing(config.id, normalizedLatency)
            // The busy set is replaced under the mutex so concurrent removals do not overwrite
            // each other.
            service.busyMutex.withLock {
                service.mutableBusyConfigIds.value = service.mutableBusyConfigIds.value - config.id
            }
        } finally {
            // Released in finally so a throwing ping cannot starve the remaining checks of
            // permits.
            semaphore.release()
        }
    }
}
