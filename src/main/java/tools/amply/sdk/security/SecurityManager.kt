/*
 * Builds signed request headers from the public key, a random request id, the current epoch-second
 * timestamp and an HMAC-SHA256 signature made with the secret key.
 */
package tools.amply.sdk.security

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import tools.amply.sdk.core.AmplyConfig

class SecurityManager(private val config: AmplyConfig) : SecurityManagerInterface {

    @OptIn(ExperimentalUuidApi::class)
    override fun generateHeaders(method: String, url: String, payload: String): Map<String, String> {
        val timestamp = Clock.System.now().epochSeconds.toString()
        val requestId = Uuid.random().toString()

        // The parts are joined with no separator, so the signature covers only their plain
        // concatenation.
        val dataToSign = "$method$url$payload$timestamp"
        val signature = hmacSha256(dataToSign, config.apiKeySecret)

        return mapOf(
            "X-Api-Key" to config.apiKeyPublic,
            "X-Signature" to signature,
            "X-Timestamp" to timestamp,
            "X-Request-Id" to requestId
        )
    }
}
