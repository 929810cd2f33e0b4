/*
 * Registers the program to start at user logon, preferring a Task Scheduler task built from an XML
 * definition. When creating the task fails, it uses a per-user Run registry value instead. enable
 * resolves the executable and the account name, deletes any old task, writes the XML to a temp
 * file, imports it with schtasks and then removes the Run value, so only one mechanism stays
 * active. disable removes both the task and the Run value and ignores errors from either.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File

object WindowsAutostartManager : Autostart {

    override fun enable() {
        val exePath = findExecutablePath()
        AppLogger.info("Autostart", "enable() exePath=$exePath")
        // The whoami output becomes the task's UserId; stderr is merged into it. If the process
        // cannot be started, user.name is used, and SYSTEM if that property is null.
        val username = try {
            val p = ProcessBuilder("whoami").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
        } catch (e: Exception) {
            System.getProperty("user.name") ?: "SYSTEM"
        }
        AppLogger.info("Autostart", "username=$username")
        val schtasksOk = try {
            // Удаляем старую задачу
            ProcessBuilder("schtasks", "/Delete", "/TN", "INCY", "/F")
                .redirectErrorStream(true).start().waitFor()

            // Without TEMP the file goes into the working directory.
            val xmlFile = File(System.getenv("TEMP") ?: ".", "incy_task.xml")
            // Escapes the name for XML text. & is replaced first so the entities added by the
            // later replacements are not escaped again; for example A&B becomes A&amp;B, not
            // A&amp;amp;B.
            val userId = username.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            // HighestAvailable runs the program with the highest rights the user holds, IgnoreNew
            // blocks a second instance while one runs, and PT0S removes the run time limit. The
            // command and working directory are escaped like the user name, and a path without a
            // parent gives an empty working directory.
            val xml = """<?xml version="1.0" encoding="UTF-16"?>
<Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
  <RegistrationInfo>
    <Description>INCY Client autostart</Description>
  </RegistrationInfo>
  <Triggers>
    <LogonTrigger>
      <Enabled>true</Enabled>
      <UserId>$userId</UserId>
    </LogonTrigger>
  </Triggers>
  <Principals>
    <Principal id="Author">
      <UserId>$userId</UserId>
      <LogonType>InteractiveToken</LogonType>
      <RunLevel>HighestAvailable</RunLevel>
    </Principal>
  </Principals>
  <Settings>
    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
    <AllowHardTerminate>true</AllowHardTerminate>
    <StartWhenAvailable>false</StartWhenAvailable>
    <RunOnlyIfNetworkAvailable>false</RunOnlyIfNetworkAvailable>
    <AllowStartOnDemand>true</AllowStartOnDemand>
    <Enabled>true</Enabled>
    <Hidden>false</Hidden>
    <RunOnlyIfIdle>false</RunOnlyIfIdle>
    <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
    <Priority>7</Priority>
  </Settings>
  <Actions Context="Author">
    <Exec>
      <Command>${exePath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")}</Command>
      <WorkingDirectory>${
                (File(exePath).parent?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")?.replace("\"", "&quot;") ?: "")
            }</WorkingDirectory>
    </Exec>
  </Actions>
</Task>"""
            // The file is written as it declares itself: UTF-16 with a byte order mark, the form
            // the task scheduler exports and reads back.
            xmlFile.writeText("\uFEFF$xml", Charsets.UTF_16LE)
            AppLogger.info("Autostart", "XML written to ${xmlFile.absolutePath}")

            // /F replaces any task with the same name. Only exit code 0 counts as success, and any
            // exception also counts as failure.
            val p = ProcessBuilder("schtasks", "/Create", "/TN", "INCY", "/XML", xmlFile.absolutePath, "/F")
                .redirectErrorStream(true).start()
            // Output is read to its end before waitFor, so the child cannot stall on a full pipe.
            val output = p.inputStream.bufferedReader().readText()
            val exit = p.waitFor()
            AppLogger.info("Autostart", "schtasks/XML exit=$exit output=${output.trim()}")
            xmlFile.delete()
            exit == 0
        } catch (e: Exception) {
            AppLogger.warn("Autostart", "schtasks/XML failed: ${e.message}")
            false
        }
        // With the task registered, the Run value is removed so the program is not launched twice
        // at logon; a failed delete is ignored.
        if (schtasksOk) {
            try {
                ProcessBuilder("reg", "delete", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "INCY", "/f")
                    .redirectErrorStream(true).start().waitFor()
            } catch (e: Exception) {}
            return
        }
        // The Run value holds the quoted path so a path with spaces stays one command, and /f
        // overwrites an existing value. The exit code is only logged.
        try {
            val p = ProcessBuilder(
                "reg", "add",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                "/v", "INCY",
                "/t", "REG_SZ",
                "/d", "\"$exePath\"",
                "/f"
            ).redirectErrorStream(true).start()
            val output = p.inputStream.bufferedReader().readText()
            AppLogger.info("Autostart", "registry exit=${p.waitFor()} output=${output.trim()}")
        } catch (e: Exception) {
            AppLogger.error("Autostart", "registry failed: ${e.message}")
        }
    }

    /**
     * Each removal is tried on its own, so a missing task or value does not stop the other
     * removal.
     */
    override fun disable() {
        try {
            ProcessBuilder("schtasks", "/Delete", "/TN", "INCY", "/F")
                .redirectErrorStream(true).start().waitFor()
        } catch (e: Exception) {}
        try {
            ProcessBuilder(
                "reg", "delete",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                "/v", "INCY",
                "/f"
            ).redirectErrorStream(true).start().waitFor()
        } catch (e: Exception) {}
    }

    /**
     * Returns the first existing incy.exe from four sources in order: the app-path system
     * property, the running process's command, the code source location, then user.dir. If none
     * matches, it returns the bare name incy.exe.
     */
    private fun findExecutablePath(): String {
        // 1. jpackage.app-path
        System.getProperty("jpackage.app-path")?.let { path ->
            val f = File(path)
            AppLogger.debug("Autostart", "jpackage.app-path=$path, exists=${f.exists()}")
            if (f.exists()) return f.absolutePath
        }

        // 2. ProcessHandle.current().command()
        try {
            val command = ProcessHandle.current().info().command().orElse(null)
            AppLogger.debug("Autostart", "ProcessHandle.command=$command")
            if (command != null) {
                val exeFile = File(command)
                // Если это сам incy.exe — возвращаем его
                if (exeFile.exists() && exeFile.name.equals("incy.exe", true)) {
                    return exeFile.absolutePath
                }
                // Otherwise look for incy.exe in up to four parent directories
                var p: File? = exeFile.parentFile
                // Checks the command's own folder and up to three above it. For
                // C:\App\runtime\bin\java.exe that means bin, runtime, App and C:\; the search
                // stops early once a parent is null.
                for (step in 0 until 4) {
                    if (p != null) {
                        val candidate = File(p, "incy.exe")
                        if (candidate.exists()) return candidate.absolutePath
                        p = p.parentFile
                    }
                }
            }
        } catch (e: Exception) {}

        // 3. CodeSource location
        try {
            val location = WindowsAutostartManager::class.java
                .protectionDomain?.codeSource?.location?.toURI()
            AppLogger.debug("Autostart", "codeSource=$location")
            if (location != null) {
                // Runs the same four-level upward search, starting from the folder that holds the
                // jar or class directory.
                var p: File? = File(location).parentFile
                for (step in 0 until 4) {
                    if (p != null) {
                        val candidate = File(p, "incy.exe")
                        if (candidate.exists()) return candidate.absolutePath
                        p = p.parentFile
                    }
                }
            }
        } catch (e: Exception) {}

        // 4. user.dir
        val userDir = System.getProperty("user.dir")
        AppLogger.debug("Autostart", "user.dir=$userDir")
        if (userDir != null) {
            val candidate = File(userDir, "incy.exe")
            if (candidate.exists()) return candidate.absolutePath
        }

        AppLogger.warn("Autostart", "Could not find incy.exe, using fallback")
        return "incy.exe"
    }
}
