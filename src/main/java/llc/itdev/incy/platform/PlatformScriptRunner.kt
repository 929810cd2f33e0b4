package llc.itdev.incy.platform

object PlatformScriptRunner : ScriptRunner {
    /**
     * Chosen once when the object is first used.
     */
    private val scriptRunner: ScriptRunner =
        if (OsDetector.isWindows()) WindowsScriptRunner
        else UnixScriptRunner

    override fun run(title: String, message: String, urgency: String) {
        scriptRunner.run(title, message, urgency)
    }
}
