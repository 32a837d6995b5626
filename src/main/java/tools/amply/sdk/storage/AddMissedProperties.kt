package tools.amply.sdk.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Writes each given property as a string preference. */
private suspend fun MutablePreferences.addMissedProperties(properties: Map<String, String>) {
    // Existing keys are overwritten; an empty map writes nothing.
    for ((key, value) in properties) {
        this[stringPreferencesKey(key)] = value
    }
}
