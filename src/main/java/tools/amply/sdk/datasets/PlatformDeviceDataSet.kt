/*
 * Reports Android device, OS, app, SDK and locale details on demand: every property is a getter,
 * so Build constants, the package manager and the default Locale are read again on each access.
 * Calls to the advertising client and the package manager are wrapped so that failures give null,
 * false or "0.0.0" instead of throwing. Version strings become Long values through
 * VersionUtils.normalizeVersion. For locale, a language tag is built first, and LocaleNormalizer
 * then turns it into the language and locale fields.
 */
package tools.amply.sdk.datasets

import android.content.Context
import android.os.Build
import java.util.Locale
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.utils.LocaleNormalizer
import tools.amply.sdk.utils.VersionUtils

internal class PlatformDeviceDataSet(
    private val context: Context,
    private val advertisingClient: AdvertisingClient,
    private val appIdClient: AppIdClient,
) : DeviceDataSet() {
    override val name: String = DataSetType.Device.value

    override val deviceModel: String
        get() = Build.MODEL
    override val platform: Platform
        get() = Platform.ANDROID
    override val osName: String
        get() = "Android"
    override val osVersionRaw: String
        get() = Build.VERSION.RELEASE.orEmpty()
    override val adId: String?
        get() = runCatching { advertisingClient.getId() }.getOrNull()
    override val isLimitAdTrackingEnabled: Boolean
        get() = runCatching { advertisingClient.isLimitAdTrackingEnabled() }.getOrDefault(false)

    override suspend fun getVendorIdentifier(): String? = appIdClient.getIdfv()

    override val osVersionNormalized: Long
        get() = VersionUtils.normalizeVersion(Build.VERSION.RELEASE ?: "0.0.0")
    override val appVersionNormalized: Long
        get() {
            // If getPackageInfo throws, for example because the package is not found, or if
            // versionName is null, "0.0.0" is normalized instead.
            val versionName = runCatching {
                val pm = context.packageManager
                val pkg = context.packageName
                val info = pm.getPackageInfo(pkg, 0)
                info.versionName ?: "0.0.0"
            }.getOrDefault("0.0.0")
            return VersionUtils.normalizeVersion(versionName)
        }
    override val sdkVersionNormalized: Long
        get() = VersionUtils.normalizeVersion(AmplySDKInterface.VERSION)
    override val store: String
        get() = "googleplay"

    override val deviceType: String
        get() = "phone"

    override val languageTag: String
        get() = currentNormalizedLocale().language

    override val localeTag: String
        get() = currentNormalizedLocale().locale


    /**
     * This runs on every read, so languageTag and localeTag each normalize the current default
     * locale separately.
     */
    private fun currentNormalizedLocale() = LocaleNormalizer.normalize(currentLocaleTag())

    @Suppress("NewApi")
    private fun currentLocaleTag(): String {
        val locale = Locale.getDefault()
        return when {
            // toLanguageTag needs API 21, and the Suppress annotation silences the lint check for
            // it; older devices build the tag by hand.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> locale.toLanguageTag()
            else -> legacyLanguageTag(locale)
        }
    }

    private fun legacyLanguageTag(locale: Locale): String {
        // A blank language becomes "en", and a blank country or variant is dropped; for example,
        // language "" with country "US" gives "en-US", and "fr" with "CA" gives "fr-CA".
        val language = locale.language?.takeIf { it.isNotBlank() } ?: "en"
        val country = locale.country?.takeIf { it.isNotBlank() }
        val variant = locale.variant?.takeIf { it.isNotBlank() }
        return listOfNotNull(language, country, variant).joinToString(separator = "-")
    }
}
