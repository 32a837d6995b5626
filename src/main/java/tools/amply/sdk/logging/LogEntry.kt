package tools.amply.sdk.logging

import kotlinx.datetime.Clock

/**
 * Representation of a single SDK log entry.
 */
data class LogEntry(
    val level: LogLevel,
    val category: String,
    val message: String,
    val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    val details: Map<String, Any?>? = null
)
