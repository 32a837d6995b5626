package tools.amply.sdk.storage

/**
 * Change payload for custom property updates.
 */
data class CustomPropertyChanged(
    val key: String,
    val oldValue: Any?,
    val newValue: Any?,
    val timestamp: Long
)
