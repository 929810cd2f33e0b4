package llc.itdev.incy.service

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings

/**
 * Builds the Xray config a proxy probe ("proxy_get"/"proxy_head") measures through.
 */
object ProxyService {
    /** One proxy outbound cut from a full Xray JSON config. */
    fun parseProxy(raw: String): String = XrayConfigBuilder.buildSingleProxyConfig(raw)

    /** A config built from the server's own fields, without routing and with default settings. */
    fun buildProxy(config: VLESSConfig): String = XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)
}
