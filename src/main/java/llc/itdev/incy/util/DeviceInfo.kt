package llc.itdev.incy.util

/** What a subscription request tells the provider about this device and app. */
data class DeviceInfo(
    val deviceId: String,
    val osName: String,
    val osVersion: String,
    val deviceModel: String,
    val appVersion: String,
) {
    val defaultUserAgent: String
        get() = "INCY/$appVersion ($osName $osVersion; $deviceModel)"
}
