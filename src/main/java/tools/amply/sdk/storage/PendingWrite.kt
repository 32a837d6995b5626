package tools.amply.sdk.storage

/**
 * One buffered property write.
 */
private data class PendingWrite(
    val key: String,
    val value: Any,
    val isDateTime: Boolean,
)
