/*
 * Ranks log levels by number; Logger prints an entry only when the entry's number is at most the
 * current level's.
 */
package tools.amply.sdk.logging

/**
 * SDK Log Levels (numeric - higher = more verbose).
 */
enum class LogLevel(val level: Int) {
    NONE(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4);

    override fun toString(): String = name.lowercase()

    companion object {
        fun fromString(value: String?): LogLevel {
            // Matching ignores case; null or unrecognized text gives NONE, which suppresses every
            // other level.
            return when (value?.lowercase()) {
                "none" -> NONE
                "error" -> ERROR
                "warn" -> WARN
                "info" -> INFO
                "debug" -> DEBUG
                else -> NONE
            }
        }
    }
}
