/*
 * Holds checked credentials, with an optional default config and base URLs for the SDK.
 */
package tools.amply.sdk.config

class AmplyConfig(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val defaultConfig: String?,
    val configBaseUrl: String? = null,
    val backendBaseUrl: String? = null,
)

/**
 * Runs the initializer on a new builder, then calls build, which checks the credentials.
 */
fun amplyConfig(initializer: AmplyConfigBuilder.() -> Unit): AmplyConfig =
    AmplyConfigBuilder().apply(initializer).build()
