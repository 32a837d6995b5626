package tools.amply.sdk.datasets

/**
 * The two platform values are Android and iOS.
 */
enum class Platform { ANDROID, IOS }
