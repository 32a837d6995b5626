/*
 * Process-wide map from store name to its created DataStore.
 */
package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

internal val dataStoreCache: MutableMap<String, DataStore<Preferences>> = mutableMapOf()
