package llc.itdev.incy.platform

import java.io.File

/**
 * Locates the `config/` directory next to the application executable
 * or in the working directory.
 */
object ConfigDirLocator {
    /**
     * Tries next to the jpackage executable first, then relative to the working directory. Returns
     * null if neither is a directory.
     */
    fun findConfigDir(): File? {
        val appPath = System.getProperty("jpackage.app-path")
        if (appPath != null) {
            val appDir = File(appPath).parentFile
            val configDir = File(appDir, "config")
            if (configDir.exists() && configDir.isDirectory) return configDir
        }
        val relative = File("config")
        if (relative.exists() && relative.isDirectory) return relative
        return null
    }
}
