/*
 * Keeps a persisted clock offset: sync stores server time minus local time, and now adds it back
 * to the local clock, which gives unchanged local time before any sync.
 */
package tools.amply.sdk.time

import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.utils.PlatformUtils

class TimeSyncManager(private val localStoreProvider: LocalStoreProvider) :
    TimeSyncManagerInterface {
    private val serverTimeStorage = LocalStore(localStoreProvider.provide("server_time"))
    private val serverTimeKey = longPreferencesKey("server_time")

    override suspend fun now(): Long {
        val diff = serverTimeStorage.data.map { it[serverTimeKey] }.firstOrNull() ?: 0L

        return PlatformUtils.currentTimeMillis() + diff
    }

    override suspend fun sync(serverTimeMs: Long) {
        val local = PlatformUtils.currentTimeMillis()

        serverTimeStorage.edit {
            // Example: a server time of 1000 at local 900 stores 100, so a later local 950 gives
            // 1050.
            it[serverTimeKey] = serverTimeMs - local
        }
    }

}
