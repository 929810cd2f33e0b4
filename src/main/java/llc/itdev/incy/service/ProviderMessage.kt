/*
 * One provider notice: title, body, optional link button and timer.
 */
package llc.itdev.incy.service

data class ProviderMessage(
    val title: String,
    val body: String,
    val url: String?,
    val urlButtonName: String?,
    val forceTimer: Int,
)
