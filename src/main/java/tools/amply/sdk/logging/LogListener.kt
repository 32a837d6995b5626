package tools.amply.sdk.logging

/**
 * Listener interface for SDK log events.
 */
fun interface LogListener {
    /**
     * Called on the logging thread, after the console line is printed.
     */
    fun onLog(entry: LogEntry)
}
