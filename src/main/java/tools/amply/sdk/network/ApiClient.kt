/*
 * Sends batched session data to the backend and downloads campaign JSON from the config host, both
 * through the injected HTTP client with headers from the security manager. updateSession turns
 * transport errors, non-2xx statuses and an unreadable Date header into UpdateSessionResult
 * values. fetchCampaigns reduces every failure to an empty string. URLs come from Endpoints, which
 * uses the bases in AmplyConfig and falls back to defaults when they are null.
 */
package tools.amply.sdk.network

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char
import kotlinx.serialization.json.Json
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.remote.SessionRequestDto

/**
 * httpClient defaults to an HttpClient built from the same config and security manager, so passing
 * another HttpClientInterface replaces only the transport.
 */
internal class ApiClient(
    private val config: AmplyConfig,
    private val securityManager: SecurityManagerInterface,
    private val httpClient: HttpClientInterface = HttpClient(config, securityManager)
) :
    ApiClientInterface {
    private val json = Json { ignoreUnknownKeys = true }
    private val MAX_RETRIES = 5

    override fun updateSession(request: SessionRequestDto): UpdateSessionResult {
        val url = Endpoints.backend(Endpoints.Paths.SESSION, config.backendBaseUrl)
        val bodyStr = json.encodeToString(SessionRequestDto.serializer(), request)
        // These counts feed only the log line; for example, two sessions with 3 and 4 events log
        // sessions: 2, events: 7.
        val totalEvents = request.sessions.sumOf { it.events.size }
        val totalSessions = request.sessions.size

        Logger.debug(
            "network",
            "POST $url - payload: ${bodyStr.length} bytes, sessions: $totalSessions, events: $totalEvents"
        )

        // Send POST request with error handling
        val response = try {
            // Headers are computed from the method, the URL and the exact body string being
            // posted. A failed Result rethrown by getOrThrow ends up in the catch, the same as a
            // thrown exception.
            httpClient.post(
                url = url, body = bodyStr,
                headers = securityManager.generateHeaders(
                    "POST", url, bodyStr
                ) + ("X-DEBAG" to "1")
            ).getOrThrow()
        } catch (error: Exception) {
            Logger.error(
                "network", "HTTP POST failed: ${error.message}",
                mapOf("url" to url, "error" to (error.message ?: "Unknown error"))
            )
            // No response was received, so the Error carries no server time.
            return UpdateSessionResult.Error()
        }

        // Log HTTP response details
        Logger.debug(
            "network", "HTTP response: ${response.status.value} ${response.status.description}",
            mapOf("statusCode" to response.status.value)
        )

        // Parse server time from headers
        val format = DateTimeComponents.Format {
            // Matches the HTTP Date header layout: abbreviated weekday, comma, day, abbreviated
            // month, year, HH:mm:ss, then a zone id. A header that does not match becomes null
            // through runCatching instead of throwing.
            dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED)
            char(',')
            char(' ')
            dayOfMonth()
            char(' ')
            monthName(MonthNames.ENGLISH_ABBREVIATED)
            char(' ')
            year()
            char(' ')
            hour()
            char(':')
            minute()
            char(':')
            second()
            char(' ')
            timeZoneId()
        }
        val serverTimeAtSuccess = response.headers["date"]?.let { dateHeader ->
            runCatching { Instant.parse(dateHeader, format) }.getOrNull()?.toEpochMilliseconds()
        }

        // Any 2xx counts as a success, but success also needs the server time. For example, a 204
        // with an unreadable Date header gives Error, while a 500 with a valid Date header gives
        // Error carrying that time.
        return if (response.status.value in 200..299) {
            if (serverTimeAtSuccess != null) {
                UpdateSessionResult.Success(serverTimeAtSuccess)
            } else {
                Logger.warn("network", "Could not parse server time from response headers")
                UpdateSessionResult.Error()
            }
        } else {
            Logger.warn(
                "network",
                "Server returned HTTP ${response.status.value} - events will not be marked as reported",
                mapOf("statusCode" to response.status.value)
            )
            UpdateSessionResult.Error(serverTimeAtSuccess)
        }
    }

    /**
     * Returns the raw body only for exactly 200 OK. Any other status, a request failure or a body
     * read error returns "", so an empty body looks the same as a failure.
     */
    override fun fetchCampaigns(): String {
        val endpoint = Endpoints.Paths.campaigns(config.apiKeyPublic)
        val url = Endpoints.config(endpoint, config.configBaseUrl)
        Logger.info("network", "Fetching campaigns from: $url")

        return httpClient.get(url, securityManager.generateHeaders("GET", url, ""))
            .fold(
                onSuccess = { response ->
                    val code = response.status.value
                    Logger.info("network", "Campaigns fetch HTTP $code")
                    if (response.status == HttpStatusCode.OK) {
                        // bodyAsText suspends, so runBlocking blocks the calling thread until the
                        // body is read.
                        val body = runCatching { runBlocking { response.bodyAsText() } }.getOrDefault("")
                        Logger.debug("network", "Campaigns response: ${body.length} bytes")
                        body
                    } else {
                        Logger.warn("network", "Campaigns fetch non-OK status: $code")
                        ""
                    }
                },
                onFailure = { error ->
                    Logger.error("network", "Campaigns fetch failed: ${error.message}")
                    ""
                }
            )
    }
}
