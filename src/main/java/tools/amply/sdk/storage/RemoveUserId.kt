package tools.amply.sdk.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Removes the persisted user id from DataStore.
 */
private suspend fun MutablePreferences.removeUserId() {
    // Removing an absent key leaves the preferences unchanged.
    this.remove(stringPreferencesKey("userId"))
}
