/*
 * Turns an action type string into its Android implementation, handing each one the shared
 * collaborators it needs. Rate-review actions get the session tracker and the context, and
 * deep-link actions get the deep-link manager and the session tracker. Any other type gets no
 * action. The file also supplies the Intent extension that serializes an info map to JSON and
 * stores it under KEY_EXTRA_DATA. Deep-link actions rely on it when they open a URL.
 */
package tools.amply.sdk.actions

import android.content.Context
import android.content.Intent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

class PlatformActionFactory(
    private val sessionTracker: PlatformSessionTracker,
    private val deepLinkManager: DeepLinkManager,
    private val context: Context
) : ActionFactory {

    override fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any>
    ): Action? {
        // Matching is exact and case-sensitive against the ActionType values, so a string such as
        // "RateReview" yields null.
        return if (type == ActionType.RATE_REVIEW.value) {
            PlatformRateReviewAction(
                id,
                rules,
                dataSets,
                data,
                sessionTracker,
                context
            )
        } else if (type == ActionType.DEEP_LINK.value) {
            PlatformDeepLinkAction(
                id,
                rules,
                dataSets,
                data,
                deepLinkManager,
                sessionTracker
            )
        } else {
            null
        }
    }
}

/**
 * Built once on first use and shared by every attach call.
 */
private val intentJson by lazy {
    Json {
        ignoreUnknownKeys = true
    }
}

const val KEY_EXTRA_DATA = "extra_data"

/**
 * If encoding throws, the extra is still put under KEY_EXTRA_DATA, but with a null string.
 */
fun Intent.attach(data: Map<String, Any>): Intent {
    val json = runCatching {
        intentJson.encodeToString(JsonElement.serializer(), data.toJsonElement())
    }.getOrNull()
    return putExtra(KEY_EXTRA_DATA, json)
}

/**
 * The info holds values of any type, which have no serializer of their own: nested maps and lists
 * keep their shape, numbers and booleans their JSON type, anything else becomes its text.
 */
private fun Any?.toJsonElement(): JsonElement = when (this) {
    // Map keys always become strings, so mapOf(1 to listOf(2, "x")) encodes as {"1":[2,"x"]}.
    null -> JsonNull
    is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
