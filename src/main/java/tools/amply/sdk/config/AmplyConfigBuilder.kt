/*
 * Assembles an AmplyConfig from the api and network DSL blocks, then build. The api and network
 * blocks copy their builder's values into this builder's fields. They can run in any order before
 * build. A later call to either block overwrites the earlier values, even with null.
 */
package tools.amply.sdk.config

class AmplyConfigBuilder {
    private var appId: String? = null
    private var apiKeyPublic: String? = null
    private var apiKeySecret: String? = null
    var defaultConfig: String? = null
    var configBaseUrl: String? = null
    var backendBaseUrl: String? = null

    /**
     * The values are copied once, right after the block runs, so later changes to the returned
     * builder are not seen here.
     */
    fun api(block: AmplyApiBuilder.() -> Unit): AmplyApiBuilder {
        val apiBuilder = AmplyApiBuilder()
        apiBuilder.block()

        appId = apiBuilder.appId
        apiKeyPublic = apiBuilder.apiKeyPublic
        apiKeySecret = apiBuilder.apiKeySecret

        return apiBuilder
    }

    fun network(block: AmplyNetworkBuilder.() -> Unit): AmplyNetworkBuilder {
        val networkBuilder = AmplyNetworkBuilder()
        networkBuilder.block()

        configBaseUrl = networkBuilder.configBaseUrl
        backendBaseUrl = networkBuilder.backendBaseUrl

        return networkBuilder
    }

    /**
     * Throws IllegalArgumentException for the first missing credential, checked in the order
     * appId, public key, then secret. defaultConfig and both URLs may stay null.
     */
    fun build(): AmplyConfig {
        val resolvedAppId = requireNotNull(appId) { "Amply appId must be not null" }
        val resolvedApiKeyPublic = requireNotNull(apiKeyPublic) { "Amply apiKeyPublic must be not null" }
        val resolvedApiKeySecret = requireNotNull(apiKeySecret) { "Amply apiKeySecret must be not null" }

        return AmplyConfig(
            appId = resolvedAppId,
            apiKeyPublic = resolvedApiKeyPublic,
            apiKeySecret = resolvedApiKeySecret,
            defaultConfig = defaultConfig,
            configBaseUrl = configBaseUrl,
            backendBaseUrl = backendBaseUrl
        )
    }
}
