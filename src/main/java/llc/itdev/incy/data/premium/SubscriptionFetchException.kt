/*
 * Sealed set of subscription fetch errors, each building its message from a fixed prefix plus a
 * detail, so a when over the type can be exhaustive.
 */
package llc.itdev.incy.data.premium

sealed class SubscriptionFetchException(message: String) : Exception(message) {
    /**
     * statusCode is private, so outside code can see the code only through the message text.
     */
    class HttpErrorException(private val statusCode: Int) : SubscriptionFetchException("HTTP error: $statusCode")
    class NetworkException(message: String) : SubscriptionFetchException("Network error: $message")
    class InvalidContentException(message: String) : SubscriptionFetchException("Invalid content: $message")
    class NoValidConfigException : SubscriptionFetchException("No valid configurations found")

    companion object
}
