package llc.itdev.incy.service

/** The TUN setup was refused the administrator rights it needs. */
class TunPermissionException(message: String) : Exception(message)
