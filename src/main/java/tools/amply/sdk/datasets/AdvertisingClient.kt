package tools.amply.sdk.datasets

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the advertising id through Google Play services. Each call blocks, so it must not run on
 * the main thread, and throws when Play services are missing.
 */
class AdvertisingClient(private val context: Context) {
    /**
     * Not cached: each getter queries Play services again, so two calls may disagree.
     */
    private fun info(): AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)

    fun getId(): String? = info().id

    fun isLimitAdTrackingEnabled(): Boolean = info().isLimitAdTrackingEnabled
}
