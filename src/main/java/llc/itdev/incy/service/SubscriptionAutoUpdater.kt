/*
 * Runs a background loop on the IO dispatcher that refreshes subscriptions whose update interval
 * has passed and posts expiry notifications. Calling start launches a single job, which runs the
 * first cycle after 5 seconds and then one every 30 minutes. Each cycle reads the current
 * preferences again, so setting changes apply on the next cycle. Notification sets keyed by
 * subscription URL ensure that each expired or expiring state is announced once until it changes.
 * Errors are logged and swallowed so the loop keeps running.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.platform.PlatformNotifier

class SubscriptionAutoUpdater(
    private val repository: SubscriptionRepository,
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var updateJob: Job? = null

    /**
     * These sets are held only in memory, so a new instance notifies again about states it already
     * announced.
     */
    private val expiringNotified = mutableSetOf<String>()
    private val expiredNotified = mutableSetOf<String>()

    fun start() {
        // Prevents a second loop while one is running; once the job has finished or been
        // cancelled, start launches a new one.
        if (updateJob?.isActive == true) return
        updateJob = scope.launch {
            delay(5000)
            runUpdateCycle()
            while (isActive) {
                // The user's interval is checked only every 30 minutes (1,800,000 ms), so a
                // 45-minute interval can take up to 60 minutes to trigger a refresh.
                delay(30 * 60 * 1000L)
                runUpdateCycle()
            }
        }
    }

    // Refreshes subscriptions that are due and, if enabled, notifies about expiry.
    private suspend fun runUpdateCycle() {
        try {
            val autoUpdateEnabled = preferences.subscriptionAutoUpdate.first()
            // Returning here also skips the expiry checks, so turning off auto-update silences
            // notifications too.
            if (!autoUpdateEnabled) return

            val intervalMinutes = preferences.subscriptionUpdateInterval.first()

            // For example, 60 minutes becomes 60 × 60 × 1000 = 3,600,000 ms.
            val intervalMs = intervalMinutes * 60L * 1000

            val subscriptions = repository.getSubscriptions().first()

            for (sub in subscriptions) {
                // A subscription without an interval is skipped entirely, including its expiry
                // check.
                if (!sub.hasUpdateInterval) continue

                if (sub.isUpdateDue(intervalMs)) {
                    // This inner try lets one failed refresh leave the remaining subscriptions
                    // unaffected.
                    try {
                        repository.refreshSubscription(sub.url)
                        println("[AutoUpdater] Refreshed subscription: ${sub.name}")
                    } catch (e: Exception) {
                        System.err.println("[AutoUpdater] Failed to refresh ${sub.name}: ${e.message}")
                    }
                }

                if (preferences.expiryNotificationsEnabled.first()) {
                    val thresholdDays = preferences.expiryNotificationDays.first()
                    checkSubscriptionExpiry(sub, thresholdDays)
                }
            }
        } catch (e: Exception) {
            System.err.println("[AutoUpdater] Update cycle error: ${e.message}")
        }
    }

    private fun checkSubscriptionExpiry(sub: Subscription, thresholdDays: Int) {
        val info = sub.userInfo ?: return
        val url = sub.url
        val title = sub.name

        // Clearing the expiring mark lets a renewed subscription warn again when it later nears
        // expiry.
        if (info.isExpired && url !in expiredNotified) {
            expiredNotified.add(url)
            expiringNotified.remove(url)
            PlatformNotifier.run(
                title = "Subscription Expired",
                message = "\"$title\" has expired. Please renew your subscription.",
                urgency = "critical"
            )
        } else if (!info.isExpired) {
            // Dropping the expired mark lets a future expiry notify again.
            expiredNotified.remove(url)
            val daysLeft = info.daysUntilExpiry
            // With a threshold of 3, two days left gives "in 2 days"; null or negative days give
            // no notice.
            if (daysLeft != null && daysLeft in 0..thresholdDays && url !in expiringNotified) {
                expiringNotified.add(url)
                val dayText = when (daysLeft) {
                    0 -> "today"
                    1 -> "tomorrow"
                    else -> "in $daysLeft days"
                }
                PlatformNotifier.run(
                    title = "Subscription Expiring",
                    message = "\"$title\" expires $dayText.",
                    urgency = "normal"
                )
            }
        }
    }
}
