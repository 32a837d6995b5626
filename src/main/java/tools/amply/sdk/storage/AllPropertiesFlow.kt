package tools.amply.sdk.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow of every stored property keyed by its preference key. */
private fun Flow<Preferences>.allProperties(): Flow<Map<String, Any>> =
    map { prefs -> prefs.asMap().mapKeys { it.key.toString() } }
