/*
 * Keeps stored subscriptions in step with premium configs fetched from each subscription's host,
 * and applies the theme those configs carry. Verification and renewal both fetch a config using
 * the hashed device id, save it with a fresh sync time, then apply its theme. Verification also
 * activates the device on that host. Every public method launches on the injected scope, so
 * callers get no result.
 */
package llc.itdev.incy.data.subscription

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.PremiumCache
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.service.PremiumManager

class SubscriptionSync(
    private val premiumManager: PremiumManager,
    private val subscriptionRepository: SubscriptionRepository,
    private val verifier: PremiumCache,
    private val preferences: PreferencesManager,
    private val scope: CoroutineScope
) {

    // Hex-encoded SHA-256 of the device id (hwid), sent along with config requests
    private val hashedUserId: String by lazy { hashUserId() }

    fun verifySubscription(subscription: Subscription) {
        scope.launch(Dispatchers.IO) {
            // A URL with no extractable host ends the job before any fetch or device update.
            val host = PremiumCache.extractHost(subscription.url) ?: return@launch
            val result = verifier.fetchConfig(host, hashedUserId)
            if (result.isSuccess) {
                val config = result.getOrThrow()
                // Only a successful fetch updates the stored subscription; a failure leaves
                // premiumConfig and lastSync as they were.
                subscriptionRepository.saveSubscription(subscription.copy(premiumConfig = config, lastSync = System.currentTimeMillis()))
                applyConfig(config)
            }
            // Activation runs whether or not the config fetch succeeded
            premiumManager.updateDevice(host)
        }
    }

    fun refreshPremium() {
        scope.launch(Dispatchers.IO) {
            // Session refresh starts only after the subscription check returns, since both run in
            // one coroutine.
            premiumManager.checkSubscription()
            premiumManager.refreshSession()
        }
    }

    fun renewSubscription(subscription: Subscription) {
        scope.launch(Dispatchers.IO) {
            val result = verifier.fetchConfig(PremiumCache.extractHost(subscription.url) ?: return@launch, hashedUserId)
            if (result.isSuccess) {
                val config = result.getOrThrow()
                subscriptionRepository.saveSubscription(subscription.copy(premiumConfig = config, lastSync = System.currentTimeMillis()))
                applyConfig(config)
            }
        }
    }

    private fun applyConfig(config: SubscriptionConfig) {
        scope.launch {
            // Any other case, including inactive premium, clears a previously saved theme.
            if (config.isPremiumActive && config.theme != null && config.theme.isValid()) {
                preferences.saveTheme(config.theme)
            } else {
                preferences.clearTheme()
            }
        }
    }

    private fun hashUserId(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(premiumManager.hwidValue.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
