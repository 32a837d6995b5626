/*
 * Fetches the app set ID from Google Play services as a suspending call and returns null when the
 * lookup fails.
 */
package tools.amply.sdk.datasets

import android.content.Context
import com.google.android.gms.appset.AppSet
import kotlinx.coroutines.suspendCancellableCoroutine

class AppIdClient(private val context: Context) {
    /**
     * The client is created on the first call, not at construction.
     */
    private val client by lazy { AppSet.getClient(context) }

    suspend fun getIdfv(): String? = suspendCancellableCoroutine { cont ->
        client.appSetIdInfo
            .addOnSuccessListener { info ->
                cont.resume(info.id, { _, _, _ -> })
            }
            .addOnFailureListener { cont.resume(null, { _, _, _ -> }) }
    }
}
