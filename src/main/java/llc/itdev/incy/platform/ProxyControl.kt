package llc.itdev.incy.platform

interface ProxyControl {
    /**
     * Default port 10808 matches TunController.start.
     */
    fun enableProxy(port: Int = 10808)
    fun disableProxy()
}
