package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** Reply of the provider config service: the config, or an error when isSuccess is false. */
@Serializable
data class SubscriptionConfigResponse(
    val isSuccess: Boolean = false,
    val error: String? = null,
    val config: SubscriptionConfig,
)
