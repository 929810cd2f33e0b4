package llc.itdev.incy.domain.model

/** Xray routing domain strategy of a routing profile. */
enum class DomainStrategy { AS_IS, IP_IF_NON_MATCH, IP_ON_DEMAND }
