package llc.itdev.incy.util

import java.util.UUID
import llc.itdev.incy.platform.PlatformStorage

/** Facts about this installation that requests send along. */
object AppInfo {
    private val id: String by lazy {
        // The same "hwid" entry the premium checks read, so both name this device alike.
        PlatformStorage.get("hwid")?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { PlatformStorage.set("hwid", it) }
    }

    /** A stable id of this device, created once and kept in the platform store. */
    fun deviceId(): String = id
}
