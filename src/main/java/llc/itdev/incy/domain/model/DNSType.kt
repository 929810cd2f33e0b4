package llc.itdev.incy.domain.model

/** How a DNS server of a routing profile is reached: plain IP, DNS over HTTPS or DNS over TLS. */
enum class DNSType { IP, DOH, DOT }
