/*
 * Holds a subscription repository and a preferences manager alongside a private coroutine scope on
 * the IO dispatcher.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository

class ServiceCoordinator(
    private val repository: SubscriptionRepository,
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling this scope or its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

}
