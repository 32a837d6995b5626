@file:JvmName("PlatformActionFactoryKt")

package tools.amply.sdk.actions

import android.content.Intent
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Built on first use and shared by every intent.
 */
private val intentJson by lazy {
    Json {
        ignoreUnknownKeys = true
    }
}

const val KEY_EXTRA_DATA = "extra_data"

/**
 * If the map cannot be encoded, the extra is stored as null instead of throwing.
 */
fun Intent.attach(data: Map<String, Any>): Intent {
    val json = runCatching {
        intentJson.encodeToString(data)
    }.getOrNull()
    return putExtra(KEY_EXTRA_DATA, json)
}
