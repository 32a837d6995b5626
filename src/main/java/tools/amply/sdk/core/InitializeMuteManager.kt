/*
 * Passes the local store provider to MuteManager.initialize and suspends until it returns.
 */
package tools.amply.sdk.core

import tools.amply.sdk.storage.datastore.LocalStoreProvider

internal suspend fun initializeMuteManager(localStoreProvider: LocalStoreProvider) {
    MuteManager.initialize(localStoreProvider)
}
