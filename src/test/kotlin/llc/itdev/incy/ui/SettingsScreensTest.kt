/*
 * Drives the settings screens' view models on a test dependency graph and checks what each setting
 * stores or changes. It covers language and theme surviving a fresh PreferencesManager on the same
 * file, and per-app process routing in the run config. It also covers the autostart desktop entry,
 * the ping preferences, session statistics, reset to defaults, and the rendered row size and
 * colours. A restart is reproduced by building new view models over the private preferences file.
 * Koin is stopped after each test.
 */
package llc.itdev.incy.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.eventually
import llc.itdev.incy.listener
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.StatisticsActions
import llc.itdev.incy.ping.SubmitAction
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.VpnViewModel
import llc.itdev.incy.ProvideLayout
import llc.itdev.incy.platform.PlatformProcessLister
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.presentation.theme.ThemeColor
import llc.itdev.incy.service.VpnController
import llc.itdev.incy.shareLinks
import llc.itdev.incy.startTestGraph
import llc.itdev.incy.ui.statistics.showConfigItemSimple
import org.json.JSONObject
import org.koin.core.context.stopKoin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The paths the settings screens drive, each through the view model the screen calls. */
class SettingsScreensTest {
    private val koin = startTestGraph()
    private val preferences = koin.get<PreferencesManager>()
    private val settings = koin.get<AppSettings>()
    /**
     * If XDG_CONFIG_HOME is unset, File gets a null parent and the path resolves against the
     * working directory.
     */
    private val autostartEntry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/incy.desktop")

    @AfterTest
    fun stop() = stopKoin()

    /**
     * Reads the private file field by reflection so that a second PreferencesManager can open the
     * same file, as a restart would.
     */
    private fun preferencesFile() = PreferencesManager::class.java.getDeclaredField("file")
        .apply { isAccessible = true }.get(preferences) as File

    private fun addServer(port: Int): VLESSConfig = runBlocking {
        // Submits only the first share link and returns the first stored config once the store is
        // not empty.
        koin.get<SubmitAction>().apply { text.value = shareLinks(port).first() }.submit()
        eventually { koin.get<ConfigStore>().configsFlow().first().isNotEmpty() }
        koin.get<ConfigStore>().configsFlow().first().first()
    }

    @Test
    fun theChosenLanguageSurvivesARestartAndPicksItsStrings() = runBlocking {
        // The two languages must give different titles, or the later Russian check could pass with
        // either one.
        assertNotEquals(LocalAppStrings.forCode("ru").screenTitle(), LocalAppStrings.forCode("en").screenTitle())
        settings.setLanguage("ru")
        eventually { preferences.language.first() == "ru" }
        // A new AppSettings over a new PreferencesManager on the same file shows the language was
        // written to the file, not only held in memory.
        val restarted = AppSettings(PreferencesManager(preferencesFile()), koin.get())
        eventually { restarted.language().value == "ru" }
        assertEquals("Настройки", LocalAppStrings.forCode(restarted.language().value).screenTitle())
    }

    @Test
    fun theChosenThemeAndIconAreStoredForTheWindow() = runBlocking {
        koin.get<ThemeViewModel>().setTheme(ThemeColor.BLUE)
        settings.selectIcon("icon_2")
        eventually { preferences.observeThemeName().first() == "BLUE" && preferences.iconSetFlow().first() == "icon_2" }
        val restarted = ThemeViewModel(PreferencesManager(preferencesFile()))
        eventually { restarted.theme.value == ThemeColor.BLUE }
        // The chosen icon must also exist as an image resource on the classpath.
        assertTrue(javaClass.classLoader.getResource("icons/icon_2.png") != null)
    }

    @Test
    fun aPickedProcessIsRoutedAsTheChosenMode() = runBlocking {
        val config = addServer(443)
        // Takes the first running process with a non-blank executable path, so the chosen process
        // depends on the machine running the test.
        val process = PlatformProcessLister.list().first { it.executablePath.isNotBlank() }
        settings.setSelectedPackages(listOf(process.executablePath))
        settings.setProxyMode("proxy")
        eventually { preferences.perAppProxyApps.first() == listOf(process.executablePath) && preferences.perAppProxyMode.first() == "proxy" }

        val json = JSONObject(koin.get<VpnViewModel>().prepareRunConfig(config).first)
        val rules = json.getJSONObject("routing").getJSONArray("rules")
        // The rule with a process key is the per-app rule. It must send traffic to the proxy
        // outbound and name the executable's file name with any .exe suffix removed.
        val rule = (0 until rules.length()).map { rules.getJSONObject(it) }.first { it.has("process") }
        assertEquals("proxy", rule.getString("outboundTag"))
        assertEquals(File(process.executablePath).name.removeSuffix(".exe"), rule.getJSONArray("process").getString(0))
        // In Xray the first outbound is the default, so traffic that matches no rule, including
        // other processes, goes direct.
        assertEquals("direct", json.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
    }

    @Test
    fun startAtLoginWritesAndRemovesTheAutostartEntry() {
        settings.setAutostart(true)
        // Both the file and the autostart flag must change, and polling covers the asynchronous
        // write.
        eventually { autostartEntry.exists() && settings.autostart.value }
        settings.setAutostart(false)
        eventually { !autostartEntry.exists() && !settings.autostart.value }
    }

    @Test
    fun thePingUrlAndTimeoutSetAreTheOnesPingReads() = runBlocking {
        settings.setPingUrl("https://cp.cloudflare.com")
        // The timeout is given in seconds and read back through pingTimeoutSeconds.
        settings.setPingTimeout(3)
        // VpnViewModel.pingConfig and pingAll read these two preferences for every probe.
        eventually { preferences.pingUrl().first() == "https://cp.cloudflare.com" && preferences.pingTimeoutSeconds().first() == 3 }
    }

    @Test
    fun statisticsShowTheCurrentSessionAndKeepTheLastConnection() = runBlocking {
        val statistics = koin.get<StatisticsActions>()
        val target = listener()
        val config = addServer(target.localPort)
        preferences.setConnectMode("proxy_only")
        val vpn = koin.get<VpnViewModel>()
        vpn.connect(config)
        // A current session appears once connected, and the last connection name is the config's
        // display name.
        eventually { statistics.state.value.currentSession != null }
        assertEquals(config.displayName(), statistics.state.value.lastConnectionName)
        VpnController.disconnect()
        eventually { VpnController.connectionState.value == ConnectionState.DISCONNECTED && statistics.state.value.currentSession == null }
        // After disconnect the session is cleared but the last connection name is kept.
        assertEquals(config.displayName(), statistics.state.value.lastConnectionName)
        target.close()
    }

    @Test
    fun resetRestoresTheDefaults() = runBlocking {
        settings.setSniffEnabled(false)
        settings.setLanguage("ru")
        settings.setAutostart(true)
        eventually { !preferences.enableSniffing.first() && preferences.language.first() == "ru" && settings.autostart.value }
        // Reset turns sniffing back on, sets the language to "system", turns autostart off and
        // removes the autostart file.
        settings.resetToDefaults()
        eventually { preferences.enableSniffing.first() && preferences.language.first() == "system" && !settings.autostart.value }
        assertFalse(autostartEntry.exists())
    }

    @Test
    fun darkThemeAutoScaleAndCompactLayoutChangeTheScreens() = runBlocking {
        val config = addServer(443)
        var background = Color.Unspecified
        var density = 0f
        // Renders one server row in a 400 by 400 offscreen scene under the current colours and
        // layout settings, and returns the row's measured height in pixels. It also records the
        // background colour and density seen during composition.
        fun rowHeight(): Int {
            var height = 0
            val scene = ImageComposeScene(400, 400) {
                LocalAppColors.ProvideColors(koin.get(), false) {
                    ProvideLayout(settings) {
                        background = LocalAppColors.current.background
                        density = LocalDensity.current.density
                        Box(Modifier.onSizeChanged { height = it.height }) {
                            showConfigItemSimple(config, false, false, false, {}, {}, {}, false)
                        }
                    }
                }
            }
            // render composes and lays out the scene, which fires onSizeChanged and sets height.
            // The scene is then closed to release it.
            scene.render()
            scene.close()
            return height
        }
        val classic = rowHeight()
        // The starting theme is dark, shown by a background luminance below 0.5.
        assertTrue(background.luminance() < 0.5f)

        settings.setDarkMode(false)
        settings.setAutoCalcEnabled(true)
        settings.setScale(150)
        settings.setLayoutStyle("compact")
        eventually {
            !koin.get<ThemeViewModel>().darkMode.value && settings.autoCalcEnabled().value &&
                settings.scale().value == 150 && settings.layoutStyle().value == "compact"
        }
        // The compact row must be shorter than the classic one, and the light theme's background
        // brighter than 0.5.
        assertTrue(rowHeight() < classic)
        assertTrue(background.luminance() > 0.5f)
        // The composition density is 1 after these settings, so a scale of 150 does not appear as
        // LocalDensity.
        assertEquals(1f, density)
    }
}
