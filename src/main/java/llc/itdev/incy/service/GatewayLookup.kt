/*
 * Delegates to the owner's detectGateway and returns its result unchanged.
 */
package llc.itdev.incy.service

private class GatewayLookup(private val owner: WindowsTunManager) {
    suspend operator fun invoke(): String? = owner.detectGateway()
}
