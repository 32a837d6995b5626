/*
 * Builds full URLs by appending a path to a base, using the default base when the base is null;
 * for example, campaigns("k") appends /json/k.json to the config base.
 */
package tools.amply.sdk.network

object Endpoints {
    const val DEFAULT_BACKEND_BASE = "https://api.backend.example"
    const val DEFAULT_CONFIG_BASE = "https://config.backend.example"

    fun config(path: String, baseUrl: String? = null): String =
        (baseUrl ?: DEFAULT_CONFIG_BASE) + path

    fun backend(path: String, baseUrl: String? = null): String =
        (baseUrl ?: DEFAULT_BACKEND_BASE) + path

    object Paths {
        fun campaigns(apiKeyPublic: String): String = "/json/$apiKeyPublic.json"
        const val SESSION = "/api/v1/session"
    }
}
