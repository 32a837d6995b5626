/*
 * Immutable record of one session: identifier, start time, optional end time, reported flag and
 * app version.
 */
package tools.amply.sdk.session

internal data class SessionData(
    val id: String,
    val startDateEpochMs: Long,
    val endDateEpochMs: Long?,
    val isReported: Boolean,
    val appVersionNumber: String
)
