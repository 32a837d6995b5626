package tools.amply.sdk.events

/** Allowed values for [SystemEvents.SESSION_START] property "type". */
internal object SessionStartType {
    /** Fresh launch after process start (cold start). */
    const val COLD: String = "cold"

    /** Re-entry after activity resume or process restart with existing data. */
    const val WARM: String = "warm"
}
