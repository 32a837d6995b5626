/*
 * Wraps a Preferences DataStore so that edits ignore caller cancellation and are retried after a
 * failure.
 */
package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

internal open class LocalStore(
    val store: DataStore<Preferences>,
) {

    val data: Flow<Preferences> = store.data

    suspend fun edit(transform: suspend (MutablePreferences) -> Unit) {
        editInternal(transform, 0)
    }

    private suspend fun editInternal(
        transform: suspend (MutablePreferences) -> Unit,
        retryCount: Int,
    ) {
        // NonCancellable lets the write finish even if the caller is cancelled, and runCatching
        // turns a failure into a result.
        val result = withContext(NonCancellable) {
            runCatching {
                store.edit(transform)
            }
        }
        // retryCount goes from 0 to 4, so an edit that keeps failing runs five times, and the last
        // failure never reaches the caller.
        if (result.isFailure && retryCount <= 3) {
            editInternal(transform, retryCount + 1)
        }
    }
}
