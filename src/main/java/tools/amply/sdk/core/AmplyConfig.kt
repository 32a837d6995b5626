/*
 * Core-side SDK configuration with credentials, an optional install date and base URLs.
 */
package tools.amply.sdk.core

data class AmplyConfig(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val installDate: Long? = null,
    val configBaseUrl: String? = null,
    val backendBaseUrl: String? = null,
)
