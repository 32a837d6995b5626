package tools.amply.sdk.network

import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.security.SecurityManagerInterface
import io.ktor.client.HttpClient as KtorHttpClient

/**
 * Blocking HTTP calls; every failure to get a response comes back as a failed Result.
 */
internal interface HttpClientInterface {
    /**
     * Non-2xx statuses are successful Results too, so callers check the status code.
     */
    fun get(url: String, headers: Map<String, String>): Result<HttpResponse>
    fun post(url: String, body: String, headers: Map<String, String>): Result<HttpResponse>
}

/**
 * Ktor client that sends the given headers and a User-Agent. Any status is a response; the body
 * is read into memory, so it can still be read after the call returns.
 */
internal class HttpClient(
    private val config: AmplyConfig,
    private val securityManager: SecurityManagerInterface,
    private val userAgent: String? = null,
) : HttpClientInterface {
    /**
     * expectSuccess = false stops Ktor throwing on 4xx and 5xx; the engine is built on the first
     * request.
     */
    private val client by lazy { KtorHttpClient(CIO) { expectSuccess = false } }

    override fun get(url: String, headers: Map<String, String>): Result<HttpResponse> =
        send(HttpMethod.Get, url, headers, null)

    override fun post(url: String, body: String, headers: Map<String, String>): Result<HttpResponse> =
        send(HttpMethod.Post, url, headers, body)

    /**
     * runCatching turns connection errors, timeouts and cancellation into a failed Result instead
     * of throwing.
     */
    private fun send(method: HttpMethod, url: String, headers: Map<String, String>, body: String?) = runCatching {
        // Blocks the calling thread until the whole response arrives, so it must not run on the
        // main thread.
        runBlocking {
            client.request(url) {
                this.method = method
                // header appends, so a User-Agent in headers adds a second value rather than
                // replacing this one.
                userAgent?.let { header(HttpHeaders.UserAgent, it) }
                headers.forEach { (name, value) -> header(name, value) }
                // Only post passes a body; even an empty string is sent as JSON.
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
        }
    }
}

/** For example "Amply/0.6.0 (Android 15; Pixel 8)". */
internal fun deviceUserAgent(device: DeviceDataSet): String =
    "Amply/${AmplySDKInterface.VERSION} (${device.osName} ${device.osVersionRaw}; ${device.deviceModel})"
