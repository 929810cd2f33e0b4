package llc.itdev.incy.platform

import llc.itdev.incy.service.MacTunManager
import llc.itdev.incy.service.TunnelManager
import llc.itdev.incy.service.WindowsTunManager

/** Picks the TUN manager of the current OS. */
object TunManager {
    fun get(): TunController = when {
        OsDetector.isMac() -> MacTunManager()
        OsDetector.isWindows() -> WindowsTunManager()
        else -> TunnelManager()
    }
}
