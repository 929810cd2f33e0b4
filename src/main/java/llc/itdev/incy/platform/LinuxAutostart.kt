/*
 * Turns login autostart on by writing a desktop entry into the user's autostart directory, and off
 * by deleting that file. The directory follows XDG_CONFIG_HOME and defaults to ~/.config under
 * user.home.
 */
package llc.itdev.incy.platform

import java.io.File

object LinuxAutostart : Autostart {
    private val autostartDir: File
        get() {
            val xdgConfig = System.getenv("XDG_CONFIG_HOME") ?: "${System.getProperty("user.home")}/.config"
            return File(xdgConfig, "autostart")
        }
    private val desktopFile: File get() = File(autostartDir, "incy.desktop")
    private val desktopEntry = """[Desktop Entry]
Type=Application
Name=INCY
Comment=INCY Client
Exec=incy
Icon=incy
Terminal=false
Categories=Network;
X-GNOME-Autostart-enabled=true"""

    override fun enable() {
        // The directory must exist before writeText runs. writeText replaces any earlier entry, so
        // enabling twice still leaves a single file.
        autostartDir.mkdirs()
        desktopFile.writeText(desktopEntry)
    }

    override fun disable() {
        if (desktopFile.exists()) desktopFile.delete()
    }
}
