/*
 * Starts the desktop application and wires its background work around the Compose window. It sets
 * encoding and macOS appearance properties, prepares the app directories and, on Windows, sends
 * stderr to a log file. It then claims the single-instance lock and exits if another instance
 * holds it. Core initialization runs on its own thread, and a future signals when it ends; the
 * auto-connect job waits on that future. Koin starts before any component lookup, several
 * independent IO coroutines are launched, a shutdown hook is registered, and the window runs last.
 */
package llc.itdev.incy

import androidx.compose.runtime.remember
import androidx.compose.ui.window.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.di.AppModule
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.PremiumCache
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.data.subscription.SubscriptionSync
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformStorage
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.AssetUpdater
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.service.SubscriptionAutoUpdater
import llc.itdev.incy.service.VpnController
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent

fun main(args: Array<String> = emptyArray()) {
    System.setProperty("file.encoding", "UTF-8")
    System.setProperty("sun.jnu.encoding", "UTF-8")

    val os = System.getProperty("os.name").lowercase()
    if (os.contains("mac")) {
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
        System.setProperty("apple.awt.application.name", "INCY")
    }

    // The directories must exist first, because the Windows stderr redirect below opens a file
    // inside cacheDir.
    llc.itdev.incy.platform.AppPaths.ensureDirectories()

    // Redirect stderr to a log file in the cache directory.
    if (OsDetector.isWindows()) {
        try {
            val crashLog = java.io.File(llc.itdev.incy.platform.AppPaths.cacheDir, "incy-error.log")
            // The stream opens in append mode, so the log grows across launches. Any failure here
            // is swallowed and stderr stays as it was.
            val ps = java.io.PrintStream(java.io.FileOutputStream(crashLog, true))
            System.setErr(ps)
        } catch (_: Exception) {}
    }

    System.err.println("[${java.time.LocalDateTime.now()}] INCY started, args=${args.toList()}")
    AppLogger.init()

    // A false result is logged as forwarding to the running instance, and the process exits with
    // status 0 before any other setup.
    if (!SingleInstance.tryAcquire(args)) {
        AppLogger.info("Main", "Forwarded to running instance, exiting")
        System.exit(0)
        return
    }

    AppLogger.info("Main", "Started with args: ${args.toList()}")

    // The future is completed in both the success and the failure branch, so code waiting on it
    // goes on even after a failed init.
    val coreInitReady = java.util.concurrent.CompletableFuture<Unit>()
    Thread {
        try {
            IncyCore.init()
            coreInitReady.complete(Unit)
        } catch (e: Throwable) {
            System.err.println("[Main] IncyCore init failed: ${e.message}")
            coreInitReady.complete(Unit)
        }
    }.start()

    SingleInstance.registerLinuxUrlScheme()
    SingleInstance.registerUrlScheme()

    PlatformStorage.clear()
    // Every KoinJavaComponent.get call below depends on this having run first.
    startKoin {
        modules(AppModule.koinModules())
    }

    val themeViewModel = KoinJavaComponent.get<ThemeViewModel>(ThemeViewModel::class.java)
    val appPreferencesManager =
        KoinJavaComponent.get<PreferencesManager>(PreferencesManager::class.java)
    val premiumCache = KoinJavaComponent.get<PremiumCache>(PremiumCache::class.java)
    val subscriptionSync = KoinJavaComponent.get<SubscriptionSync>(SubscriptionSync::class.java)

    // Each step has its own try, so a failed premium refresh does not stop the renewals. Errors
    // from both steps are silently dropped.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            subscriptionSync.refreshPremium()
        } catch (_: Exception) {
        }
        try {
            val subscriptionRepository =
                KoinJavaComponent.get<SubscriptionRepository>(SubscriptionRepository::class.java)
            // first() takes one emission of the subscription flow. Only entries whose
            // premiumConfig is null are renewed.
            val remoteSubs = subscriptionRepository.getSubscriptions().first()
            for (sub in remoteSubs) {
                if (sub.premiumConfig == null) {
                    subscriptionSync.renewSubscription(sub)
                }
            }
        } catch (_: Exception) {
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        // This waits 1500 ms before the updaters and the ping run. The updater calls are outside
        // the try, so an exception there ends the coroutine before ping-on-launch.
        kotlinx.coroutines.delay(1500)
        val updater = KoinJavaComponent.get<SubscriptionAutoUpdater>(SubscriptionAutoUpdater::class.java)
        updater.start()
        val assetUpdater = KoinJavaComponent.get<AssetUpdater>(AssetUpdater::class.java)
        assetUpdater.update()
        try {
            val pingOnLaunchEnabled = appPreferencesManager.pingOnLaunch().first()
            if (pingOnLaunchEnabled) {
                KoinJavaComponent.get<VpnViewModel>(VpnViewModel::class.java).pingAll()
            }
        } catch (e: Exception) {
            AppLogger.warn("Main", "Ping-on-launch failed: ${e.message}")
        }
    }

    val deepLinkHandler = KoinJavaComponent.get<DeepLinkHandler>(DeepLinkHandler::class.java)
    // Only arguments containing "://" are handled as deep links; all other arguments are ignored
    // here.
    args.filter { it.contains("://") }.forEach { url ->
        AppLogger.info("Main", "Processing startup deep link: $url")
        deepLinkHandler.handle(url)
    }

    // Links forwarded by later instances.
    CoroutineScope(Dispatchers.IO).launch {
        // The collector runs in its own coroutine for as long as the events flow keeps emitting.
        SingleInstance.events.collect(DeepLinkCollector(deepLinkHandler))
    }

    if (OsDetector.isMac()) {
        try {
            // On macOS, URL opens are delivered through this Desktop handler instead of through
            // program arguments.
            java.awt.Desktop.getDesktop().setOpenURIHandler { event ->
                val uri = event.uri.toString()
                AppLogger.info("Main", "macOS OpenURI event: $uri")
                deepLinkHandler.handle(uri)
            }
        } catch (e: Exception) {
            AppLogger.warn("Main", "Failed to register macOS URI handler: ${e.message}")
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        try {
            // get() blocks an IO thread until the core init thread completes the future.
            coreInitReady.get()

            val vpnViewModel = KoinJavaComponent.get<VpnViewModel>(VpnViewModel::class.java)

            val autoConnect = appPreferencesManager.autoConnect().first()
            if (!autoConnect) return@launch

            if (VpnController.connectionState.value != ConnectionState.DISCONNECTED) return@launch

            // A null result, either from a timeout after 3000 ms or from finding no profile, ends
            // the job without connecting.
            val bestProfile = kotlinx.coroutines.withTimeoutOrNull(3000) {
                vpnViewModel.findBestConfig()
            } ?: return@launch

            // The state is checked again because a connection may have started during the search
            // of up to three seconds.
            if (VpnController.connectionState.value != ConnectionState.DISCONNECTED) return@launch

            AppLogger.info("Main", "Auto-connecting to: ${bestProfile.displayName()}")
            // connect is called on the Main dispatcher rather than on the IO thread.
            withContext(Dispatchers.Main) {
                vpnViewModel.connect(bestProfile)
            }
        } catch (e: Exception) {
            AppLogger.error("Main", "Auto-connect failed: ${e.message}")
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        try {
            val profileRepository =
                KoinJavaComponent.get<ProfileRepository>(ProfileRepository::class.java)
            profileRepository.downloadGeoFiles()
        } catch (e: Exception) {
            System.err.println("[Main] Error downloading geo files: ${e.message}")
        }
    }

    Runtime.getRuntime().addShutdownHook(Thread {
        // VPN processes are stopped only when the state is not DISCONNECTED. Errors are ignored so
        // that shutdown continues.
        if (VpnController.connectionState.value != ConnectionState.DISCONNECTED) {
            try {
                VpnController.stopAll()
            } catch (_: Exception) {
            }
        }
    })

    application {
        // remember keeps a single ApplicationContent instance across recompositions of the
        // application.
        with(remember { ApplicationContent(appPreferencesManager, themeViewModel) }) { Content() }
    }
}
