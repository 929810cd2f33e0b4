/*
 * Plain value holder pairing a process id with its name and executable path.
 */
package llc.itdev.incy.platform

data class RunningProcess(
    val pid: Int,
    val name: String,
    val executablePath: String
)
