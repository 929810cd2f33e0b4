package llc.itdev.incy.platform

/** Operating system family the app runs on. */
enum class OsType { WINDOWS, MAC, LINUX }
