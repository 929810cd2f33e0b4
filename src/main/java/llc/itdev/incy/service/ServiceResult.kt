/*
 * Outcome of a service operation as one of four variants; a routing import also carries the
 * imported profile.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.RoutingProfile

sealed class ServiceResult {
    data class Success(val message: String) : ServiceResult()
    data class Error(val message: String) : ServiceResult()
    data class VpnAction(val message: String) : ServiceResult()
    data class RoutingImported(val message: String, val profile: RoutingProfile) : ServiceResult()
}
