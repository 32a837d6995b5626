package tools.amply.sdk.session

import tools.amply.sdk.events.EventInterface

/**
 * Gateway used by the SDK to record session-related information.
 */
internal interface SessionTrackingGateway {

    /**
     * Identifier of the currently active session, or `null` when no session is active.
     * Default implementation returns `null`.
     */
    fun getCurrentSessionId(): String? = null

    /**
     * Marks session started action.
     */
    suspend fun startSession()

    /**
     * Starts batching a session's events.
     */
    fun startEventsBatching()

    /**
     * Records an event.
     */
    suspend fun event(event: EventInterface): Boolean

    /**
     * Informs backend about updated session's data.
     */
    suspend fun updateSession()

    /**
     * Informs backend about updated events batch's data.
     */
    suspend fun updateEvents()

    /**
     * Signals that the application may stop, e.g. when the app moves to background.
     *
     * Must be finally stopped using [stopSession].
     */
    suspend fun mayStop()

    /**
     * Finishes the currently active session.
     */
    suspend fun stopSession()

    /**
     * Finishes the session whose `id` equals [sessionId].
     * The default implementation falls back to [stopSession].
     */
    suspend fun stopSession(sessionId: String?) = stopSession()
}
