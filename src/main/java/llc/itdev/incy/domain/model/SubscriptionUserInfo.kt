package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Traffic use of a subscription as its provider reports it: bytes uploaded, downloaded and allowed,
 * and the expiry time in epoch seconds (null or 0 when it never expires).
 */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long? = null,
) {
    /** True once the expiry time has passed. */
    val isExpired: Boolean
        get() = expire != null && expire > 0 && expire * 1000 <= System.currentTimeMillis()

    /** Whole days left until expiry (0 on the last day, negative once expired), or null. */
    val daysUntilExpiry: Int?
        get() {
            val expireAt = expire?.takeIf { it > 0 } ?: return null
            return ((expireAt * 1000 - System.currentTimeMillis()) / DAY_MS).toInt()
        }
}

private const val DAY_MS = 24L * 60 * 60 * 1000
