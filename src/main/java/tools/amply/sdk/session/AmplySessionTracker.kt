/*
 * Tracks app sessions and their events in local storage and flushes unreported sessions, with
 * their events, to a backend. Saving and batching events go through a lazily built
 * AmplyEventsTracker, which gets this tracker as its gateway. A flush builds one request from
 * local user, device and session data, plus a capability manifest for the app version.
 * MuteManager's mode gates both local session work and sending. A successful response marks the
 * sessions stopped and the batch's events reported, and any server time returned is handed to the
 * time sync manager.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.amply.sdk.core.CapabilityManifestEntry
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.network.UpdateSessionResult
import tools.amply.sdk.session.remote.CapabilityManifestDto
import tools.amply.sdk.session.remote.DeviceDto
import tools.amply.sdk.session.remote.SessionDto
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.session.remote.UserDto
import tools.amply.sdk.session.remote.toJsonObjectProperties
import tools.amply.sdk.session.remote.toJsonProperties
import tools.amply.sdk.session.remote.toRemote
import tools.amply.sdk.storage.LocalSessionManagerInterface
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * With the default manifestProvider, requests carry an empty capability manifest.
 */
internal class AmplySessionTracker(
    private val local: LocalSessionManagerInterface,
    private val apiClient: ApiClientInterface,
    private val timeSyncManager: TimeSyncManagerInterface,
    private val manifestProvider: (appVersion: String) -> List<CapabilityManifestEntry> = { emptyList() },
) : SessionTrackingGateway {
    // Built lazily on first use, and it receives this tracker as its gateway.
    private val eventsTracker by lazy { AmplyEventsTracker(local, this) }

    override fun getCurrentSessionId(): String? {
        return local.getCurrentSessionId()
    }

    override suspend fun startSession() {
        // When storage is muted, no local session is created
        if (MuteManager.mode.isStorageEnabled) {
            local.startSession()
            Logger.info("session", "Session started locally")
        } else {
            Logger.info("session", "Session started (muted level ${MuteManager.mode.level} - no local session)")
        }
    }

    override fun startEventsBatching() {
        eventsTracker.start()
    }

    override suspend fun event(event: EventInterface): Boolean {
        return eventsTracker.save(event)
    }

    override suspend fun updateSession() {
        updateInternal(eventsTracker.events())
    }

    // Unlike updateSession, this skips the flush when no batched events are pending, even if
    // storage still holds unreported sessions.
    override suspend fun updateEvents() {
        val batch = eventsTracker.events()
        if (batch.isEmpty()) return
        updateInternal(batch)
    }

    // The batch only decides which event ids get marked reported and what is logged. The request
    // itself carries every unreported session with all of its unreported events read from storage.
    // For example, with 3 batched events and 5 unreported events across 2 sessions, 5 events are
    // sent but only those 3 ids are marked reported.
    private suspend fun updateInternal(batch: List<EventWithAttributes>) {
        if (!MuteManager.mode.isNetworkEnabled) {
            Logger.debug("network", "Muted (level ${MuteManager.mode.level}) - server update skipped")
            return
        }
        val eventCount = batch.size
        val eventNames = batch.map { it.event.eventName }.distinct()
        Logger.debug("session", "Preparing to flush events to backend", mapOf("eventCount" to eventCount, "eventNames" to eventNames.joinToString(", ")))
        try {
            // Runs before buildRequest, so the request is built from storage as it stands after
            // this update.
            withContext(Dispatchers.IO) { local.update() }
            val sessionUpdateRequest = withContext(Dispatchers.IO) { buildRequest() }
            // Returns without sending, so the batch's events stay unreported.
            if (sessionUpdateRequest.sessions.isEmpty()) {
                Logger.debug("session", "No unreported sessions — skipping backend update")
                return
            }
            val sessionsCount = sessionUpdateRequest.sessions.size
            val totalEventsInRequest = sessionUpdateRequest.sessions.sumOf { it.events.size }
            Logger.info("network", "Sending events to backend: $totalEventsInRequest events in $sessionsCount session(s)", mapOf("totalEvents" to totalEventsInRequest, "sessions" to sessionsCount, "batchEvents" to eventCount))
            val response = withContext(Dispatchers.IO) { apiClient.updateSession(sessionUpdateRequest) }
            when (response) {
                is UpdateSessionResult.Success -> {
                    // Time is synced before the local rows are marked.
                    timeSyncManager.sync(response.serverTimeMs)
                    Logger.info("network", "Events sent successfully: $totalEventsInRequest events flushed to backend", mapOf("eventCount" to totalEventsInRequest, "serverTimeMs" to response.serverTimeMs))
                    withContext(Dispatchers.IO) {
                        // Sessions are stopped first, then only the ids from this batch are marked
                        // reported.
                        local.stopAllNotReportedSessions()
                        local.submitNotReportedEvents(batch.map { it.event.id })
                    }
                    Logger.debug("session", "Marked $eventCount events as reported in local storage")
                    return  // success
                }
                is UpdateSessionResult.Error -> {
                    // An error may still carry server time, which is synced only when present.
                    // Control then falls through to the retry warning.
                    response.serverTimeMs?.let { timeSyncManager.sync(it) }
                }
            }
            // Failed: events remain not reported in local storage — will be retried on next batch.
            Logger.warn("network", "Failed to send events to backend - events will be retried on next batch", mapOf("eventCount" to totalEventsInRequest))
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers never see a failed flush.
            Logger.error("session", "Error updating session: ${e.message}", mapOf("exception" to (e.message ?: "Unknown error")))
        }
    }

    // Only closes the local session, with no events-tracker stop and no flush.
    override suspend fun mayStop() {
        if (MuteManager.mode.isStorageEnabled) {
            local.stopSession()
        }
    }

    override suspend fun stopSession() {
        stopInternal(null)
    }

    override suspend fun stopSession(sessionId: String?) {
        stopInternal(sessionId)
    }

    // The events tracker is stopped even when storage is muted. A null sessionId means the current
    // session. updateInternal catches its own exceptions, so submitSessionStopping runs after the
    // flush attempt whether or not the send succeeded.
    private suspend fun stopInternal(sessionId: String?) {
        try {
            eventsTracker.stop()
            if (!MuteManager.mode.isStorageEnabled) {
                Logger.info("session", "Session stopped (muted level ${MuteManager.mode.level} - no local operations)")
                return
            }
            local.stopSession(sessionId)
            val lastEvents = if (sessionId != null) {
                local.getNotReportedEventsInSession(sessionId)
            } else {
                local.getNotReportedEventsInCurrentSession()
            }
            updateInternal(lastEvents)
            Logger.info("session", "Session stopped - final events flush attempted")
            withContext(Dispatchers.IO) { local.submitSessionStopping(sessionId) }
        } catch (e: Exception) {
            Logger.error("session", "Error stopping session: ${e.message}", mapOf("exception" to (e.message ?: "Unknown error")))
        }
    }

    private suspend fun buildRequest(): SessionRequestDto {
        val notReportedSessions = collectNotReportedSessions()
        val deviceProperties = local.getAllProperties()
        // The manifest provider receives an empty string when the property is missing.
        val appVersion = deviceProperties["appVersionNormalized"]?.toString() ?: ""
        return SessionRequestDto(
            UserDto(
                local.getUserId(),
                local.getAllCustomProperties().toJsonProperties()
            ),
            DeviceDto(
                local.getOrCreateDeviceId(),
                deviceProperties.toJsonObjectProperties()
            ),
            notReportedSessions,
            // The capability manifest for the current app version is sent with every session write
            manifestProvider(appVersion)
                .map { CapabilityManifestDto(it.canonicalKey, it.kind.name, it.appVersion) },
        )
    }

    private suspend fun collectNotReportedSessions(): List<SessionDto> {
        // Each session's unreported events are loaded with a separate call per session.
        val notReportedSessions = local.notReportedSessions()
        return notReportedSessions.map { localSession ->
            localSession.session.toRemote(local.getNotReportedEventsInSession(localSession.session.id))
        }
    }

    private fun buildStopSessionRequest(): Session? {
        return null
    }
}
