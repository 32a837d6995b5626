package tools.amply.sdk.datasets

/**
 * The device and app facts the SDK stores as device properties and sends with each upload.
 */
abstract class DeviceDataSet : DataSet {
    abstract val deviceModel: String
    abstract val platform: Platform
    abstract val osName: String
    abstract val osVersionRaw: String
    abstract val adId: String?
    abstract val isLimitAdTrackingEnabled: Boolean
    /**
     * Suspends, unlike the other facts, so reading it needs a coroutine.
     */
    abstract suspend fun getVendorIdentifier(): String?
    abstract val osVersionNormalized: Long
    abstract val appVersionNormalized: Long
    abstract val sdkVersionNormalized: Long
    abstract val store: String
    abstract val deviceType: String
    abstract val languageTag: String
    abstract val localeTag: String
}
