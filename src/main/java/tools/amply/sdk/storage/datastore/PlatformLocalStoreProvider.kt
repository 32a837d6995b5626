/*
 * Builds Android Preferences DataStores backed by app files and keeps one instance per name in the
 * shared cache.
 */
package tools.amply.sdk.storage.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

internal class PlatformLocalStoreProvider(
    private val context: Context,
) : LocalStoreProvider {

    override fun provide(name: String): DataStore<Preferences> {
        // getOrPut reuses the cached store, since DataStore forbids two active instances on the
        // same file.
        return dataStoreCache.getOrPut(name) {
            PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler {
                    emptyPreferences()
                },
                produceFile = {
                    context.preferencesDataStoreFile(name)
                },
            )
        }
    }
}
