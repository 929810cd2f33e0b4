/*
 * Pairs one config with the probe JSON to run and its split flag.
 */
package llc.itdev.incy.ping

import llc.itdev.incy.domain.model.VLESSConfig

internal data class PingJob(
    val originalId: String,
    val config: VLESSConfig,
    val xrayJson: String?,
    val isSplit: Boolean
)
