package tools.amply.sdk.logging

/**
 * Amply SDK Logger
 * Singleton logger.
 */
object Logger {
    /**
     * Volatile so a level changed on one thread is seen by threads that are logging.
     */
    @Volatile
    var currentLevel: LogLevel = LogLevel.NONE
        private set

    /**
     * Volatile, like currentLevel, so a listener set or reset on one thread is seen by logging
     * threads.
     */
    @Volatile
    private var listener: LogListener? = null

    /**
     * Set the SDK log level.
     */
    fun setLevel(level: LogLevel) {
        currentLevel = level
        // Skipped for NONE, since that message would be filtered out anyway at level 0.
        if (level != LogLevel.NONE) {
            log(LogLevel.INFO, LogCategory.SDK, "Log level set to: $level")
        }
    }

    /**
     * Set the SDK log level from string.
     */
    fun setLevel(level: String?) {
        setLevel(LogLevel.fromString(level))
    }

    /**
     * Set the log listener for external handling.
     */
    fun setListener(listener: LogListener?) {
        this.listener = listener
    }

    /**
     * Core log method.
     */
    fun log(
        level: LogLevel,
        category: String,
        message: String,
        details: Map<String, Any?>? = null
    ) {
        // Returns before building the entry, so a filtered call never reaches the console or the
        // listener. NONE (0) silences everything, and DEBUG (4) passes all levels.
        if (currentLevel.level < level.level) return

        val entry = LogEntry(
            level = level,
            category = category,
            message = message,
            details = details
        )

        // Console output
        val categoryCapitalized = category.replaceFirstChar { it.uppercaseChar() }
        // For example, category "event" at WARN prints "[Amply.Event][WARN] message".
        val prefix = "[Amply.$categoryCapitalized][${level.name}]"
        println("$prefix $message")

        // Call listener
        listener?.onLog(entry)
    }

    /**
     * Convenience methods for each level
     */
    fun debug(category: String, message: String, details: Map<String, Any?>? = null) {
        log(LogLevel.DEBUG, category, message, details)
    }

    fun info(category: String, message: String, details: Map<String, Any?>? = null) {
        log(LogLevel.INFO, category, message, details)
    }

    fun warn(category: String, message: String, details: Map<String, Any?>? = null) {
        log(LogLevel.WARN, category, message, details)
    }

    fun error(category: String, message: String, details: Map<String, Any?>? = null) {
        log(LogLevel.ERROR, category, message, details)
    }

    /**
     * Check if a log level should be output.
     */
    fun isEnabled(level: LogLevel): Boolean {
        // Uses the same rule as log(), so callers can check before building costly details.
        return currentLevel.level >= level.level
    }

    /**
     * Reset logger state.
     */
    fun reset() {
        // Back to NONE, the same as a fresh start, so nothing is printed after a reset.
        currentLevel = LogLevel.NONE
        listener = null
    }
}
