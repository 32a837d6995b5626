package tools.amply.sdk.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow of a single string-valued property. */
private fun Flow<Preferences>.property(key: String): Flow<String?> =
    map { prefs -> prefs[stringPreferencesKey(key)] }
