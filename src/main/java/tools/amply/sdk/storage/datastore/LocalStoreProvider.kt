/*
 * Gives the Preferences DataStore for a given store name.
 */
package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

interface LocalStoreProvider {
    fun provide(name: String): DataStore<Preferences>
}
