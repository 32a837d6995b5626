package tools.amply.sdk.storage

/**
 * Filter by event param name/value.
 */
data class EventParamFilter(
    val name: String,
    val value: Any,
    val compareType: String = "==="
)
