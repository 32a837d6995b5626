/*
 * Tags passed to Logger as the category; Logger capitalizes only the first letter for its console
 * prefix.
 */
package tools.amply.sdk.logging

/**
 * Log category constants.
 */
object LogCategory {
    const val SDK = "sdk"
    const val EVENT = "event"
    const val CAMPAIGN = "campaign"
    const val CONFIG = "config"
    const val SESSION = "session"
    const val DEEPLINK = "deeplink"
    const val NETWORK = "network"
    /**
     * Prints as "Custom_properties" in the prefix.
     */
    const val CUSTOM_PROPERTIES = "custom_properties"
}
