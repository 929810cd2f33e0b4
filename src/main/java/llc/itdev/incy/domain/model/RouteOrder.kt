package llc.itdev.incy.domain.model

/** Order in which the block, proxy and direct lists of a routing profile become Xray rules. */
enum class RouteOrder(val tags: List<String>) {
    BLOCK_PROXY_DIRECT(listOf("block", "proxy", "direct"))
}
