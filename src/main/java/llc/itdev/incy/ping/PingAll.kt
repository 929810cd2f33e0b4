/*
 * Measures latency for a list of configs in concurrent batches and saves the results through the
 * view model's config store. Addresses are resolved once up front, and the configs are turned into
 * jobs. Jobs run in parallel within a batch, and each batch is awaited before the next one starts.
 * Finished ids are removed from the view model's pending set under its mutex.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.core.PingRunner
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.XrayConfigBuilder

internal suspend fun CoroutineScope.pingAll(
    configs: List<VLESSConfig>,
    probeType: String,
    viewModel: VpnViewModel,
    chunkSize: Int,
    pingTimeout: Int,
    probeUrl: String
) {
    val resolvedAddresses = PingRunner.resolveAddresses(configs.map { it.address })
    val isProxyProbe = probeType == "proxy_get" || probeType == "proxy_head"
    // Keeps the best latency per original id across split jobs, since one config's variants can
    // fall into different batches. These values are saved only once, after every batch has run.
    val bestResults = mutableMapOf<String, Int>()

    // Configs with an observatory section are split into one job per generated config;
    // the best result of those jobs is kept for the original id.
    val jobs = mutableListOf<PingJob>()
    for (config in configs) {
        val rawJson = config.rawJson
        if (isProxyProbe && rawJson != null &&
            (rawJson.contains("burstObservatory") || rawJson.contains("\"observatory\""))
        ) {
            val variants = XrayConfigBuilder.buildProxyConfigs(rawJson)
            for (variant in variants) {
                jobs.add(PingJob(config.id, config, variant, true))
            }
        } else {
            jobs.add(
                PingJob(
                    config.id,
                    config,
                    VpnViewModel.proxyProbeConfig(config, probeType),
                    false
                )
            )
        }
    }

    // chunked throws for a chunkSize of zero or less; otherwise at most chunkSize pings run at
    // once.
    for (chunk in jobs.chunked(chunkSize)) {
        val deferreds = chunk.map { job ->
            async {
                val resolvedAddr = resolvedAddresses[job.config.address] ?: job.config.address
                val ms = PingRunner.ping(
                    job.config.address, job.config.port, job.config.network,
                    if (job.isSplit) null else job.config.rawJson, pingTimeout, resolvedAddr, probeType, job.xrayJson, probeUrl
                )
                // A failed ping (null) is recorded as -1.
                job to (ms ?: -1)
            }
        }
        val completed = deferreds.awaitAll()

        val singleResults = mutableListOf<Pair<String, Int>>()
        val singleResultIds = mutableSetOf<String>()
        for ((job, ms) in completed) {
            if (job.isSplit) {
                val current = bestResults[job.originalId]
                // The first result is always stored, even -1, and a later success replaces a
                // failure or a slower time. For example, -1 then 120 then 90 keeps 90, while 120
                // then -1 keeps 120.
                val shouldUpdate = current == null ||
                        (ms > 0 && (current < 0 || ms < current))
                if (shouldUpdate) {
                    bestResults[job.originalId] = ms
                }
            } else {
                singleResults.add(job.originalId to ms)
                singleResultIds.add(job.originalId)
            }
        }
        if (singleResults.isNotEmpty()) {
            viewModel.configStore.savePings(singleResults)
        }
        // Only unsplit ids leave the pending set per batch; split ids stay pending until the end.
        viewModel.mutex.withLock {
            viewModel.pendingIds.value = viewModel.pendingIds.value - singleResultIds
        }
    }

    if (bestResults.isNotEmpty()) {
        viewModel.configStore.savePings(bestResults.toList())
        viewModel.mutex.withLock {
            viewModel.pendingIds.value = viewModel.pendingIds.value - bestResults.keys.toSet()
        }
    }
}
