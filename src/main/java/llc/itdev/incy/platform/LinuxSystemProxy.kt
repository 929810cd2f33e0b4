package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

object LinuxSystemProxy : ProxyControl {

    override fun enableProxy(port: Int) {
        try {
            // String values carry their own single quotes because gsettings parses each value as a
            // GVariant; the port goes in as a bare integer.
            for ((schema, key, value) in listOf(
                Triple("org.gnome.system.proxy", "mode", "'manual'"),
                Triple("org.gnome.system.proxy.http", "host", "'127.0.0.1'"),
                Triple("org.gnome.system.proxy.http", "port", "$port"),
                Triple("org.gnome.system.proxy.https", "host", "'127.0.0.1'"),
                Triple("org.gnome.system.proxy.https", "port", "$port"),
                Triple("org.gnome.system.proxy.socks", "host", "'127.0.0.1'"),
                Triple("org.gnome.system.proxy.socks", "port", "$port")
            )) {
                runGsettings(schema, key, value)
            }
        } catch (e: Exception) {
            // An exception stops the loop, leaving the keys already written in place.
            System.err.println("[LinuxSystemProxy] Failed to enable: ${e.message}")
        }
    }

    override fun disableProxy() {
        try {
            runGsettings("org.gnome.system.proxy", "mode", "'none'")
        } catch (e: Exception) {
            System.err.println("[LinuxSystemProxy] Failed to disable: ${e.message}")
        }
    }

    private fun runGsettings(schema: String, key: String, value: String) {
        val p = ProcessBuilder("gsettings", "set", schema, key, value)
            .redirectErrorStream(true)
            .start()
        // Waits at most five seconds and does not read the exit code.
        p.waitFor(5, TimeUnit.SECONDS)
    }
}
