package llc.itdev.incy.domain.model

/** State of the connection, as the controller, the tray and the screens show it. */
enum class ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    RECONNECTING,
    ERROR;

    fun isConnected(): Boolean = this == CONNECTED
}
