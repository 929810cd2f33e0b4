package llc.itdev.incy.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// The build points XDG_CONFIG_HOME and user.home at target/test-home, so nothing of the machine is touched.
class AutostartTest {
    private val entry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/incy.desktop")

    @Test
    fun enableWritesTheEntryAndDisableRemovesIt() {
        LinuxAutostart.enable()
        assertTrue(entry.readText().contains("Exec=incy"))
        LinuxAutostart.disable()
        assertFalse(entry.exists())
    }
}
