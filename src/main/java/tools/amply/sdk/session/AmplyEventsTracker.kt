/*
 * Stores events locally and, while started, runs a periodic ticker on an IO scope that asks the
 * session tracker to upload pending events. start and stop do nothing when already in the
 * requested state, tracked by the started flag, and stop cancels the collecting job. save checks
 * the mute mode first and reports whether the event was stored. On each tick the tracker's
 * updateEvents runs, or updateSession runs once instead when forceUpdate is set, after which the
 * flag is cleared.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.LocalSessionManagerInterface
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

internal class AmplyEventsTracker(
    private val local: LocalSessionManagerInterface,
    private val tracker: AmplySessionTracker
) {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope's other children.
     */
    private val innerScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var ticker: ReceiveChannel<Unit>? = null
    private var batchingJob: Job? = null
    @Volatile private var started = false
    /**
     * Milliseconds between ticks; the first tick fires at once because tickerFlow's initial delay
     * defaults to zero.
     */
    private val batchingPeriod = 10000L
    private var forceUpdate = false

    fun start() {
        if (started) return
        started = true
        Logger.debug("event", "Events batching started with period ${batchingPeriod}ms")
        // launchIn returns the collecting job, which is kept so that stop can cancel it.
        batchingJob = tickerFlow(batchingPeriod)
            .onEach { update() }
            .launchIn(innerScope)
    }

    fun stop() {
        if (!started) return
        ticker?.cancel()
        ticker = null
        batchingJob?.cancel()
        batchingJob = null
        started = false
        Logger.debug("event", "Events batching stopped")
    }

    suspend fun save(event: EventInterface): Boolean {
        // When storage is muted the event is dropped and false is returned, so callers can tell it
        // was not queued.
        if (!MuteManager.mode.isStorageEnabled) {
            Logger.debug("event", "Muted (level ${MuteManager.mode.level}) - event not saved: ${event.name}")
            return false
        }
        Logger.debug(
            "event",
            "Event queued locally: ${event.name}",
            mapOf(
                "eventName" to event.name,
                "properties" to (event.properties?.keys?.joinToString(", ") ?: "none")
            )
        )
        local.saveEvent(event)
        return true
    }

    /**
     * Returns the current session's unreported events and logs a count per name, for example two
     * "click" events and one "view" event give "click: 2, view: 1".
     */
    suspend fun events(): List<EventWithAttributes> = local.getNotReportedEventsInCurrentSession().also { events ->
        if (events.isEmpty()) {
            Logger.debug("event", "No pending events to flush")
        } else {
            val eventBreakdown = events
                .groupBy { it.event.eventName }
                .map { (name, list) -> "$name: ${list.size}" }
                .joinToString(", ")
            Logger.debug(
                "event",
                "Collected ${events.size} pending events for flush",
                mapOf("totalCount" to events.size, "eventBreakdown" to eventBreakdown)
            )
        }
    }

    /**
     * Works on a session that is already loaded and does not read storage.
     */
    fun events(session: VersionedFullSessionEntity): List<EventEntity> = session.events.filter { !it.isReported }

    private suspend fun update() {
        // The flag is cleared only after updateSession has returned.
        if (forceUpdate) {
            Logger.debug("session", "Force session update triggered")
            tracker.updateSession()
            forceUpdate = false
        } else {
            Logger.debug("event", "Batch timer fired - checking for pending events")
            tracker.updateEvents()
        }
    }

    private fun tickerFlow(
        period: Long,
        initialDelay: Long = 0L,
    ) = flow {
        delay(initialDelay)
        // emit suspends while update runs, so each period is measured from the end of one update
        // to the next tick, and the loop ends only when the collecting job is cancelled.
        while (true) {
            emit(Unit)
            delay(period)
        }
    }
}
