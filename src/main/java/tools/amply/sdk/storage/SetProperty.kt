/*
 * Writes one string value into DataStore preferences during an edit.
 */
package tools.amply.sdk.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Writes a single string property. */
private suspend fun MutablePreferences.setProperty(key: String, value: String) {
    // Assignment replaces any earlier value under this key.
    this[stringPreferencesKey(key)] = value
}
