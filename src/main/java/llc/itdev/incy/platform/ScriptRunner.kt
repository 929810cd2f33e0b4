package llc.itdev.incy.platform

fun interface ScriptRunner {
    /**
     * Runs content with the given interpreter; ext is passed on with it.
     */
    fun run(interpreter: String, ext: String, content: String)
}
