/*
 * Signs data with HMAC-SHA256 under key, both encoded as UTF-8, and returns the 32-byte digest as
 * 64 lowercase hex characters.
 */
package tools.amply.sdk.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal fun hmacSha256(data: String, key: String): String {
    val sha256HMAC = Mac.getInstance("HmacSHA256")
    val secretKey = SecretKeySpec(key.toByteArray(), "HmacSHA256")
    sha256HMAC.init(secretKey)
    val hash = sha256HMAC.doFinal(data.toByteArray())
    return hash.joinToString("") { "%02x".format(it) }
}
