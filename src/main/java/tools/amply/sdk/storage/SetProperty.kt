package tools.amply.sdk.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/** Writes a single string property. */
private suspend fun MutablePreferences.setProperty(key: String, value: String) {
    // Replaces any earlier string stored under this key.
    this[PreferencesKeys.stringKey(key)] = value
}
