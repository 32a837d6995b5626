/*
 * Declares the suspend operations a local session manager offers: starting, stopping and updating
 * the session, reading not-reported sessions and events, submitting event ids and session stops,
 * and keeping device and user ids. It extends LocalSessionGateway and redeclares its per-session
 * event lookup.
 */
package tools.amply.sdk.storage

import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Contract of the local session manager.
 */
internal interface LocalSessionManagerInterface : LocalSessionGateway {
    suspend fun startSession()

    suspend fun stopSession()

    /**
     * By default sessionId is ignored and the call stops whatever stopSession() stops.
     */
    suspend fun stopSession(sessionId: String?) = stopSession()

    suspend fun update()

    suspend fun notReportedSessions(): List<VersionedFullSessionEntity>

    suspend fun getNotReportedEventsInCurrentSession(): List<EventWithAttributes>

    override suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes>

    suspend fun stopAllNotReportedSessions()

    suspend fun submitNotReportedEvents(ids: List<String>)

    suspend fun submitSessionStopping()

    /**
     * By default sessionId is ignored and the no-argument form runs.
     */
    suspend fun submitSessionStopping(sessionId: String?) = submitSessionStopping()

    suspend fun getOrCreateDeviceId(): String

    suspend fun getUserId(): String?

    suspend fun setUserId(userId: String?)
}
