/*
 * Turns the tracker's lifecycle codes into the life of a Session. init must run first: it stores
 * the config and starts collecting codes on an IO scope. STARTED builds a new session, while
 * MAY_STOP and STOPPED go to the current one, if any. Events go to the current session when one
 * exists. Otherwise, or when a session reports an event unpersisted, the event is placed in a
 * queue. That queue is drained in order once the next session reaches READY.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener

/**
 * Creates and drives a [Session] from the tracker's [SessionEvent] codes: a new session when the
 * app comes to the foreground, mayStop when it may leave, stop when it has left. Events that find
 * no active session wait, in order, for the next session to be ready.
 */
internal class SessionManager(
    private val campaignManager: CampaignManagerInterface,
    private val sessionTracker: SessionTracker,
    private val amplySessionTracker: SessionTrackingGateway,
    private val isGate: (callToAction: String?) -> Boolean = { false },
) {
    // A SupervisorJob keeps one failed coroutine from cancelling the collector or later drains.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Callers' threads add to this queue and the drain coroutine removes from it, so every access
    // locks on the deque.
    private val pendingEvents = ArrayDeque<EventInterface>()
    // Set before the collector is launched, so startSession always finds it initialised.
    private lateinit var config: AmplyConfig

    // Written on the collector's IO thread and read by callers on any thread, hence Volatile.
    @Volatile
    var session: Session? = null
        private set

    var systemEventListener: SystemEventsListener? = null
        set(value) {
            field = value
            // Applies the listener to a running session as well; startSession passes it on to
            // sessions created later.
            session?.systemEventsListener = value
        }

    fun init(config: AmplyConfig) {
        this.config = config
        scope.launch {
            sessionTracker.state().collect { code ->
                when (code) {
                    SessionEvent.STARTED -> startSession()
                    SessionEvent.MAY_STOP -> session?.mayStop()
                    // The session id is read from the gateway at the moment of stopping.
                    SessionEvent.STOPPED -> session?.stop(amplySessionTracker.getCurrentSessionId())
                }
            }
        }
    }

    private fun startSession() {
        val newSession = Session(campaignManager, amplySessionTracker, Dispatchers.IO, isGate)
        // Events this session could not persist are queued for the next session.
        newSession.onEventUnpersisted = ::queue
        systemEventListener?.let { newSession.systemEventsListener = it }
        // Published before start, so events arriving from now on go to this session rather than
        // the queue.
        session = newSession
        newSession.start(config)
        scope.launch {
            // Draining waits for READY, so queued events reach a session that can handle them.
            newSession.stateSubscription.first { it == AmSessionState.READY }
            while (true) {
                // The lock covers only the removal, not the call into the session; the loop ends
                // when the queue is empty.
                val event = synchronized(pendingEvents) { pendingEvents.removeFirstOrNull() } ?: break
                newSession.event(event)
            }
        }
    }

    private fun queue(event: EventInterface) {
        synchronized(pendingEvents) { pendingEvents.addLast(event) }
    }

    fun event(event: EventInterface) {
        // With no session, the event is queued.
        session?.event(event) ?: queue(event)
    }

    suspend fun recordEvent(event: EventInterface) {
        session?.recordEvent(event) ?: queue(event)
    }

    fun recordSystemEvent(event: EventInterface) {
        session?.recordSystemEvent(event) ?: queue(event)
    }
}
