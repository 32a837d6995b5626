package tools.amply.sdk.campaigns

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * Default implementation of [CampaignsSource]. Fetches campaigns from the Amply API,
 * caches them locally, and falls back to cache on network failure.
 * Always returns a config (never throws) -- returns empty config as last resort.
 */
internal class CampaignsLoader(
    private val apiClient: ApiClientInterface,
    localStoreProvider: LocalStoreProvider
) : CampaignsSource {

    /**
     * Backing store for the last good campaigns JSON. It holds one string under KEY_CONFIG_CACHE,
     * and getCached and loadCampaigns both read and write that string.
     */
    private val configCache: DataStore<Preferences> = localStoreProvider.provide("amply_config")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Tries the API body first and uses the cache when the body is empty. Any throw from fetching,
     * parsing or writing the cache moves to the catch branch, which re-reads the cache. If that
     * also throws, an empty config is returned.
     */
    override suspend fun loadCampaigns(): CampaignsConfig {
        Logger.info("config", "Loading campaigns...")
        return try {
            val jsonString = apiClient.fetchCampaigns()
            // An empty response is treated as no remote data rather than as an error, so it is
            // resolved from the cache without entering the catch branch.
            val isFromApi = jsonString.isNotEmpty()
            Logger.debug("config", "API response: ${if (isFromApi) "${jsonString.length} bytes" else "empty"}")

            val effectiveJson = if (isFromApi) {
                jsonString
            } else {
                val cached = getCached()
                Logger.debug("config", "Using cache: ${if (cached.isNotEmpty()) "${cached.length} bytes" else "empty"}")
                cached
            }

            val config = parseConfigJson(effectiveJson)

            // The JSON is persisted only when at least one campaign was parsed. A response holding
            // zero campaigns therefore leaves the earlier cache in place. When effectiveJson came
            // from the cache, the same string is written back.
            if (config.campaigns.isNotEmpty()) {
                configCache.edit { prefs ->
                    prefs[stringPreferencesKey(KEY_CONFIG_CACHE)] = effectiveJson
                }
            }

            val source = if (isFromApi) "remote" else "cache"
            Logger.info("config", "Campaigns loaded from $source: ${config.campaigns.size} campaigns")
            config
        } catch (e: Throwable) {
            Logger.warn("config", "Remote fetch failed: ${e.message}, falling back to cache")
            try {
                val cached = getCached()
                Logger.debug("config", "Cache fallback: ${if (cached.isNotEmpty()) "${cached.length} bytes" else "empty"}")
                val config = parseConfigJson(cached)
                Logger.info("config", "Campaigns loaded from cache (fallback): ${config.campaigns.size} campaigns")
                config
            } catch (cacheError: Throwable) {
                // Fallback to empty if everything fails
                CampaignsConfig(
                    campaigns = emptyList()
                )
            }
        }
    }

    /**
     * Reads only the stored JSON and never calls the API. It has no catch, so a parse failure on
     * the stored string reaches the caller.
     */
    override suspend fun loadCachedCampaigns(): CampaignsConfig {
        val jsonString = getCached()
        return if (jsonString.isNotEmpty()) {
            val config = parseConfigJson(jsonString)
            Logger.info("config", "Campaigns loaded from cache: ${config.campaigns.size} campaigns")
            config
        } else {
            Logger.debug("config", "No cached campaigns available")
            CampaignsConfig(
                campaigns = emptyList()
            )
        }
    }

    /**
     * Takes the current snapshot of the store. A missing key yields an empty string, which
     * parseConfigJson maps to an empty config.
     */
    private suspend fun getCached(): String =
        configCache.data.first()[stringPreferencesKey(KEY_CONFIG_CACHE)] ?: ""


    /**
     * Parse campaigns JSON (API format)
     */
    private fun parseConfigJson(jsonString: String): CampaignsConfig {
        // Both callers can pass an empty string from the cache, so this guard returns an empty
        // config instead of letting the parser throw.
        if (jsonString.isEmpty()) {
            return CampaignsConfig(
                campaigns = emptyList()
            )
        }

        // A malformed or non-object body throws, so loadCampaigns falls back to the cache.
        val jsonObj = json.parseToJsonElement(jsonString).jsonObject
        val settings = jsonObj["settings"] as? JsonObject
        // Reads settings.mute as an Int. A missing settings object, a missing mute or a
        // non-numeric value gives null.
        val lifecycleMute = (settings?.get("mute") as? JsonPrimitive)?.intOrNull

        val campaignsArray = jsonObj["campaigns"] as? JsonArray
        // Each array element must be an object, otherwise jsonObject throws. A missing or
        // non-array campaigns field gives an empty list.
        val campaigns = campaignsArray?.map { element ->
            jsonToMap(element.jsonObject)
        } ?: emptyList()

        val triggerEventsArray = jsonObj["triggerEvents"] as? JsonArray
        // Events missing a string name or type are dropped instead of failing the whole parse.
        val triggerEvents = triggerEventsArray?.mapNotNull { element ->
            val obj = jsonToMap(element.jsonObject)
            val name = obj["name"] as? String ?: return@mapNotNull null
            val type = obj["type"] as? String ?: return@mapNotNull null
            // Params that are not objects, or that lack a string name or a non-null value, are
            // skipped.
            val paramsList = (obj["params"] as? List<*>)?.mapNotNull { paramMap ->
                val paramObj = paramMap as? Map<*, *> ?: return@mapNotNull null
                val paramName = paramObj["name"] as? String ?: return@mapNotNull null
                val paramValue = paramObj["value"] ?: return@mapNotNull null
                // When compareType is absent or not a string, it defaults to "===".
                val compareType = paramObj["compareType"] as? String ?: "==="
                DataSetType.EventParam(paramName, paramValue, compareType)
            } ?: emptyList()
            TriggerEvent(name, type, paramsList)
        } ?: emptyList()

        return CampaignsConfig(
            campaigns = campaigns,
            triggerEvents = triggerEvents,
            mute = lifecycleMute
        )
    }

    /**
     * Converts a JSON object into plain Kotlin maps recursively, through jsonToValue.
     */
    private fun jsonToMap(jsonObject: JsonObject): Map<String, Any?> =
        jsonObject.entries.associate { (key, value) -> key to jsonToValue(value) }

    private fun jsonToValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            // The order of these checks decides the Kotlin type. For example, 5 becomes Int,
            // 3000000000 fails the Int check and becomes Long, 1.5 becomes Double, and unquoted
            // true becomes Boolean. A quoted "5" stays the String "5" because isString is checked
            // first.
            element.isString -> element.content
            element.intOrNull != null -> element.int
            element.longOrNull != null -> element.long
            element.doubleOrNull != null -> element.double
            element.booleanOrNull != null -> element.boolean
            else -> element.toString()
        }

        is JsonArray -> element.map { jsonToValue(it) }
        is JsonObject -> jsonToMap(element)
    }

    companion object {
        private const val KEY_CONFIG_CACHE = "amply_config"
    }
}
