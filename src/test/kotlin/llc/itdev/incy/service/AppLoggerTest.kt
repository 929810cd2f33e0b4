/*
 * Checks that AppLogger writes to the tunnel log file under the cache directory, drops lines below
 * its level, and empties the log on clear. The level is shared global state, so it is put back to
 * INFO after each test.
 */
package llc.itdev.incy.service

import llc.itdev.incy.platform.AppPaths
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppLoggerTest {
    private val tunnelLog = File(AppPaths.cacheDir, "logs/xray.log")

    @AfterTest
    fun restoreLevel() = AppLogger.setLevel(AppLogger.Level.INFO)

    @Test
    fun keepsLinesAtAndAboveItsLevelAndClearEmptiesIt() {
        AppLogger.clear()
        AppLogger.setLevel(AppLogger.Level.WARNING)
        AppLogger.info("Test", "quiet line")
        AppLogger.warn("Test", "warned line")
        AppLogger.error("Test", "failed line")
        val text = tunnelLog.readText()
        assertFalse(text.contains("quiet line"))
        assertTrue(text.contains("[warning] [APP] [Test] warned line"))
        assertTrue(text.contains("[error] [APP] [Test] failed line"))

        AppLogger.clear()
        // This passes whether clear deletes the file or truncates it.
        assertFalse(tunnelLog.exists() && tunnelLog.readText().isNotEmpty())
    }
}
