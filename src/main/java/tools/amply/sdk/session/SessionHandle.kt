package tools.amply.sdk.session

import kotlinx.coroutines.flow.StateFlow

import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener

/**
 * A session moves from start through mayStop to stop; mayStop alone never ends it.
 */
internal interface SessionHandle {

    /**
     * Current session state (snapshot).
     */
    val sessionState: AmSessionState

    /**
     * Observable stream of state changes.
     */
    val stateSubscription: StateFlow<AmSessionState>

    /**
     * Whether activations are enabled for this session.
     */
    var isActivationsEnabled: Boolean

    /**
     * System events listener invoked by the SDK as a side effect.
     */
    var systemEventsListener: SystemEventsListener?

    /**
     * Starts a new session.
     */
    fun start(config: AmplyConfig)

    /**
     * Records a user-level event.
     */
    fun event(event: EventInterface)

    /**
     * Records a user-level event and suspends until it has been handled.
     */
    suspend fun recordEvent(event: EventInterface)

    /**
     * Records a system-level event (lifecycle, activations, granular state changes).
     */
    fun recordSystemEvent(event: EventInterface)

    /**
     * Signals that the application may stop, e.g. when the app moves to background.
     *
     * The session must be finally stopped using [stop].
     */
    fun mayStop()

    /**
     * Stops the currently active session.
     */
    fun stop()

    /**
     * Stops the session whose `id` equals [sessionId]. The default
     * implementation falls back to [stop].
     */
    fun stop(sessionId: String?) = stop()
}
