/*
 * Registers the app's objects in one Koin module as singles, so Koin builds each one when it is
 * first requested and hands that same instance to every later get(). Each get() is resolved by the
 * type of the constructor parameter it fills, so a new constructor parameter needs a matching
 * registration here or resolution fails at runtime.
 */
package llc.itdev.incy.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import llc.itdev.incy.data.local.IncyDatabaseFactory
import llc.itdev.incy.data.local.LocalSubscriptionStore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.PremiumCache
import llc.itdev.incy.data.premium.RemoteSubscriptionSource
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.data.subscription.SubscriptionSync
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.RoutingViewModel
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.service.AssetUpdater
import llc.itdev.incy.service.CoreService
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.PremiumManager
import llc.itdev.incy.service.Socks5CredentialsProvider
import llc.itdev.incy.service.SubscriptionAutoUpdater
import org.koin.core.module.Module
import org.koin.dsl.module

/** The app's object graph: every object is created once. */
object AppModule {
    fun koinModules(): List<Module> = listOf(
        module {
            single { IncyDatabaseFactory.createDatabase() }
            single { PreferencesManager() }
            single { LocalSubscriptionStore(get()) }
            single { ConfigStore(get(), get()) }
            // Only the preferences are passed, so the repository uses its constructor's default
            // OkHttpClient.
            single { ProfileRepository(get()) }
            single { RemoteSubscriptionSource() }
            single { PremiumCache() }
            single { PremiumManager() }
            single { CoreService() }
            // The seven gets fill, in order, the local store, remote source, config store, profile
            // repository, preferences, premium cache and core service, so none of the optional
            // parameters stays null here.
            single { SubscriptionRepository(get(), get(), get(), get(), get(), get(), get()) }
            single {
                // SubscriptionSync becomes the repository's listener only when it is first
                // resolved, and until then added or refreshed subscriptions reach no listener. Its
                // scope runs on the IO dispatcher under a SupervisorJob, so one failing child
                // coroutine does not cancel the others.
                SubscriptionSync(get(), get(), get(), get(), CoroutineScope(SupervisorJob() + Dispatchers.IO))
                    .also { get<SubscriptionRepository>().setListener(it) }
            }
            single { Socks5CredentialsProvider(get()) }
            single { SubscriptionAutoUpdater(get(), get()) }
            single { AssetUpdater(get(), get()) }
            single { ThemeViewModel(get()) }
            single { VpnViewModel(get(), get(), get(), get(), get(), get()) }
            single { ServersViewModel(get(), get(), get()) }
            single { RoutingViewModel(get(), get(), get(), get()) }
            single { AppSettings(get(), get()) }
            single { SubmitAction(get()) }
            single { StatisticsActions() }
            single { DeepLinkHandler(get(), get(), get()) }
        }
    )
}
