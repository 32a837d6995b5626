package tools.amply.sdk.utils

import java.util.Locale

/**
 * Device clock and region as the platform reports them.
 */
object PlatformUtils {
    /**
     * Wall-clock time, so it jumps when the device clock is changed.
     */
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /** The ISO country code of the default locale, or "" when it has none. */
    fun country(): String = Locale.getDefault().country
}
