package tools.amply.sdk.core

/** Timeout bounds for a gate. */
object GateConfig {
    const val DEFAULT_TIMEOUT_MS = 60_000L
    const val MIN_TIMEOUT_MS = 1_000L
    /**
     * Upper bound on a gate's timeout; MIN_TIMEOUT_MS is the lower bound.
     */
    const val MAX_TIMEOUT_MS = 120_000L
    const val RECORD_EVENT_TIMEOUT_MS = 2_000L
}
