/*
 * Downloads one subscription over HTTP and turns it into a server list, merged subscription info
 * and an optional routing profile. The stored URL is decoded, sent with device and client headers,
 * and the response goes through status and body checks before `remoteSource` decodes and parses
 * the body. A routing profile is chosen from four sources in a fixed priority order, and values
 * parsed from the body only fill gaps left by the header-derived info. Failures come back as a
 * `Result.failure`: `SubscriptionFetchException`s pass through unchanged, and every other
 * exception is wrapped as a `NetworkException`.
 */
package llc.itdev.incy.data.premium

import java.util.Locale
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionInfo
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.util.AppInfo
import llc.itdev.incy.util.DeviceInfo
import llc.itdev.incy.util.UrlCipher
import okhttp3.Request

/**
 * A null or empty `userAgent` means the device's default user agent is sent instead.
 */
class FetchSubscription(
    private val subscription: Subscription,
    private val userAgent: String?,
    private val remoteSource: RemoteSubscriptionSource,
) {
    suspend fun fetch(): Result<RemoteSubscriptionSource.FetchResult> = try {
        val decodedUrl = UrlCipher.decode(subscription.getUrlWithoutFragment())
        // Missing system properties fall back to the literals given here, so no header value is
        // null.
        val deviceInfo = DeviceInfo(
            deviceId = AppInfo.deviceId(),
            System.getProperty("os.name") ?: "Linux",
            System.getProperty("os.version") ?: "unknown",
            System.getProperty("os.arch") ?: "unknown",
            appVersion = "2.0.8"
        )
        val ua = if (userAgent.isNullOrEmpty()) deviceInfo.defaultUserAgent else userAgent

        val request = Request.Builder()
            .url(decodedUrl)
            .header("User-Agent", ua)
            .header("Accept", "*/*")
            .header("Accept-Language", Locale.getDefault().toLanguageTag())
            .header("x-app-version", deviceInfo.appVersion)
            .header("x-device-locale", Locale.getDefault().toString())
            .header("x-client", "INCY")
            .header("x-hwid", subscription.hwid ?: AppInfo.deviceId())
            .header("x-device-os", deviceInfo.osName)
            .header("x-ver-os", deviceInfo.osVersion)
            .header("x-device-model", deviceInfo.deviceModel)
            .build()

        AppLogger.debug("SubService", "Fetching subscription: $decodedUrl")

        val response = remoteSource.client.newCall(request).execute()

        AppLogger.debug("SubService", "Response: ${response.code} (${response.message})")

        // The response is closed here because this path returns before the body is read, and the
        // status code travels inside `HttpErrorException`.
        if (!response.isSuccessful) {
            response.close()
            return Result.failure(
                SubscriptionFetchException.HttpErrorException(response.code)
            )
        }

        // `names()` gives each header name once, and for a repeated header OkHttp's lookup returns
        // its last value, so only that value reaches `fromHeaders`.
        val headers = response.headers.names().associateWith { name ->
            response.headers[name] ?: ""
        }
        val headerInfo = SubscriptionInfo.fromHeaders(headers)

        // A missing body is turned into an empty string, so both cases fail with the same
        // `InvalidContentException`.
        val body = response.body?.string() ?: ""
        if (body.isEmpty()) {
            return Result.failure(
                SubscriptionFetchException.InvalidContentException("Empty response body")
            )
        }

        val decodedBody = remoteSource.decodeBody(body)
        val parsed = remoteSource.parseBody(decodedBody)

        // These lookups only feed the debug log below, and each value is cut to 120 characters.
        val debugAutorouting = response.header("autorouting") ?: response.header("Autorouting")
        val debugRouting = response.header("routing") ?: response.header("Routing")
        AppLogger.debug("SubService", "Headers \u2014 autorouting: ${debugAutorouting?.take(120) ?: "absent"}, routing: ${debugRouting?.take(120) ?: "absent"}")
        if (parsed.autoroutingUrl != null) {
            AppLogger.debug("SubService", "Body autorouting URL: ${parsed.autoroutingUrl}")
        }

        // Priority 1: autorouting header
        var routingProfile = remoteSource.autoroutingHeaderProfile(response)
        if (routingProfile != null) {
            AppLogger.info("SubService", "Routing from autorouting header: '${routingProfile.name}'")
        }

        // Priority 2: autorouting URL from body
        if (routingProfile == null && parsed.autoroutingUrl != null) {
            // The profile keeps the body URL it came from. An `updateInterval` of exactly 3600 is
            // replaced by 86400, and any other value is kept as loaded.
            val loadResult = remoteSource.loadAutoroutingProfile(parsed.autoroutingUrl)
            if (loadResult != null) {
                AppLogger.info("SubService", "body autorouting profile loaded from ${parsed.autoroutingUrl}")
                routingProfile = loadResult.copy(
                    autoroutingUrl = parsed.autoroutingUrl,
                    updateInterval = if (loadResult.updateInterval == 3600L) 86400L else loadResult.updateInterval
                )
            }
        }

        // Priority 3: routing header
        if (routingProfile == null) {
            // This runs only when neither the autorouting header nor the body URL produced a
            // profile.
            routingProfile = remoteSource.routingHeaderProfile(response)
            if (routingProfile != null) {
                AppLogger.info("SubService", "Routing from routing header: '${routingProfile.name}'")
            }
        }

        // The first non-null source wins, and if all four give null the result carries a null
        // `routingProfile`.
        if (routingProfile == null) {
            // Priority 4: inline routing from body
            routingProfile = parsed.routing
            if (routingProfile != null) {
                AppLogger.info("SubService", "Routing from body: '${routingProfile.name}'")
            }
        }

        if (routingProfile == null) {
            AppLogger.debug("SubService", "No routing profile found in response")
        }

        // Merge fetched info with header-parsed info
        var mergedInfo = headerInfo
        // Header values always take precedence, and each body field is copied only when the
        // matching header field is null.
        if (mergedInfo.profileTitle == null && parsed.profileTitle != null) {
            mergedInfo = mergedInfo.copy(profileTitle = parsed.profileTitle)
        }
        if (mergedInfo.title == null && parsed.title != null) {
            // The body subtitle is used only when the title also comes from the body and no
            // subtitle is set yet.
            mergedInfo = mergedInfo.copy(
                title = parsed.title,
                subtitle = mergedInfo.subtitle ?: parsed.subtitle
            )
        }
        if (mergedInfo.supportUrl == null && parsed.supportUrl != null) {
            mergedInfo = mergedInfo.copy(supportUrl = parsed.supportUrl)
        }
        if (mergedInfo.webPageUrl == null && parsed.webPageUrl != null) {
            mergedInfo = mergedInfo.copy(webPageUrl = parsed.webPageUrl)
        }
        if (mergedInfo.donateUrl == null && parsed.donateUrl != null) {
            mergedInfo = mergedInfo.copy(donateUrl = parsed.donateUrl)
        }
        // Hours become milliseconds, so 12 hours gives 12 × 3600 × 1000 = 43,200,000.
        if (mergedInfo.intervalMillis == null && parsed.updateIntervalHours != null) {
            mergedInfo = mergedInfo.copy(
                intervalMillis = parsed.updateIntervalHours * 3600L * 1000L
            )
        }

        // Parse server lines
        val servers = remoteSource.buildServers(parsed.lines, subscription.id)

        // An empty server list fails the whole fetch, even when routing and info were parsed.
        if (servers.isEmpty()) {
            return Result.failure(SubscriptionFetchException.NoValidConfigException())
        }

        Result.success(
            RemoteSubscriptionSource.FetchResult(
                servers = servers,
                info = mergedInfo,
                routingProfile = routingProfile
            )
        )
    } catch (e: SubscriptionFetchException) {
        AppLogger.error("SubService", "Subscription error: ${e.message}")
        Result.failure(e)
    } catch (e: Exception) {
        AppLogger.errorWithCause("SubService", "Network error: ${e.message}", e)
        // A null exception message becomes "Unknown error".
        Result.failure(SubscriptionFetchException.NetworkException(e.message ?: "Unknown error"))
    }
}
