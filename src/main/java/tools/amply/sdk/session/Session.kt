package tools.amply.sdk.session

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.ResolutionOrchestrator
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEvents
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.NoActiveSessionException
import kotlin.coroutines.CoroutineContext

/**
 * Pure session lifecycle + campaign activation.
 *
 * `event()` is the intake function — it persists the event through [SessionTrackingGateway] and then activates campaigns for it.
 */
internal class Session(
    internal val campaignManager: CampaignManagerInterface,
    private val sessionTracker: SessionTrackingGateway,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val isGate: (callToAction: String?) -> Boolean = { false },
) : SessionHandle, CoroutineScope {

    private val state = MutableStateFlow(AmSessionState.EMPTY)
    // SupervisorJob keeps one failed launch from cancelling the other session work in this scope.
    private val job = SupervisorJob()
    private lateinit var config: AmplyConfig
    private var pendingSpot: EventInterface? = null

    override var isActivationsEnabled: Boolean = true

    private val pendingSystemEvents = ArrayDeque<EventInterface>()
    private val pendingSystemEventsMutex = Mutex()
    @Volatile
    override var systemEventsListener: SystemEventsListener? = null
        set(value) {
            field = value
            // Events queued while no listener was set are delivered to the new listener in FIFO
            // order.
            if (value != null) launch { drainPendingSystemEvents(value) }
        }

    /**
     * Fires when an event is rejected outside an active session.
     */
    var onEventUnpersisted: ((EventInterface) -> Unit)? = null

    private val isReady get() = sessionState == AmSessionState.READY
    private val allowActivation get() = sessionState == AmSessionState.READY

    override val sessionState: AmSessionState
        get() = state.value

    override val stateSubscription: StateFlow<AmSessionState>
        get() = state

    override val coroutineContext: CoroutineContext
        get() = dispatcher + job

    override fun start(config: AmplyConfig) {
        this.config = config
        init()
    }

    fun update() {
        launch {
            try {
                // Updates are skipped until the session is READY.
                if (!isReady) return@launch
                sessionTracker.updateSession()
            } catch (_: Exception) {
                // Session update run failed
            }
        }
    }

    override fun mayStop() {
        launch {
            try {
                sessionTracker.mayStop()
            } catch (_: Exception) {
                // Stop run failed
            }
        }
    }

    override fun stop() {
        stop(sessionId = null)
    }

    override fun stop(sessionId: String?) {
        launch {
            try {
                sessionTracker.stopSession(sessionId)
            } catch (_: Exception) {
                // Stop run failed
            }
            // FINISHED is set even when stopSession throws.
            setState(AmSessionState.FINISHED)
        }
    }

    /**
     * Runs campaign activation for [spot], or keeps it pending until the session is ready.
     */
    fun activate(spot: EventInterface) {
        launch { actorProcessor(spot) }
    }

    override fun event(event: EventInterface) {
        launch {
            // Activation runs only for events the store accepted; rejected or unpersisted events
            // never trigger campaigns.
            if (recordEventInternal(event)) activate(event)
        }
    }

    override suspend fun recordEvent(event: EventInterface) {
        recordEventInternal(event)
    }

    // Returns true if the event was persisted to the current session; false if it was rejected or re-queued for the next session.
    private suspend fun recordEventInternal(event: EventInterface): Boolean {
        // A failed persist skips listener dispatch, so neither the event nor its EventTriggered
        // mirror reaches the listener.
        if (!eventInternal(event)) return false
        when (event.type) {
            EventType.SYSTEM -> dispatchSystemEvent(event)

            EventType.CUSTOM -> {
                // Mirror a custom event into an EventTriggered system event.
                val mirrored = Event(
                    SystemEvents.EVENT_TRIGGERED,
                    Clock.System.now().toEpochMilliseconds(),
                    mapOf(
                        "sourceEvent" to event.name,
                        "properties" to event.properties,
                    ),
                    EventType.SYSTEM,
                )
                dispatchSystemEvent(mirrored)
            }
        }
        return true
    }

    override fun recordSystemEvent(event: EventInterface) {
        launch { if (eventInternal(event)) dispatchSystemEvent(event) }
    }

    fun activatePending(spot: String) {
        // No-op hook.
    }

    fun actionDismissed() {
        launch { setState(AmSessionState.READY) }
    }

    private fun init() {
        Logger.info("session", "Session initialization started")
        launch {
            setState(AmSessionState.INITIALIZATION)
            val started = try {
                sessionTracker.startSession()
                true
            } catch (e: Exception) {
                Logger.error("session", "Failed to start session: $e")
                false
            }
            // Without a started session the state stays INITIALIZATION, so activations keep
            // overwriting pendingSpot and none run.
            if (!started) {
                Logger.error("session", "Session store did not start; leaving session un-ready so events stay queued")
                return@launch
            }
            // Sent after startSession succeeds so the store has an active session to persist it
            // into.
            event(Event(SystemEvents.SDK_INITIALIZED, properties = emptyMap(), type = EventType.SYSTEM)) // persist SdkInitialized then send to processing queue.
            try {
                campaignManager.loadCachedCampaigns()
            } catch (_: Throwable) {
                // Offline cache warm-up never blocks the session going READY.
            }
            sessionTracker.startEventsBatching()
            // READY is set after batching starts and after the cache warm-up attempt, so the first
            // activations can use cached campaigns.
            setState(AmSessionState.READY)
            Logger.info("session", "Session ready")
            event(Event(SystemEvents.CONFIG_FETCH_STARTED, properties = emptyMap(), type = EventType.SYSTEM)) // record ConfigFetchStarted
            // Runs as a child of this scope, so a failure in fetchConfig is isolated by the
            // SupervisorJob and does not cancel the session.
            launch { fetchConfig(this@Session) } // launch and forget fetchConfig
        }
    }

    private suspend fun actorProcessor(spot: EventInterface) {
        // Not-ready events are parked rather than activated; activation failures are swallowed so
        // one bad campaign does not stop others.
        if (allowActivation) {
            try { activateInternal(spot) } catch (_: Exception) { /* activation run failed */ }
        } else processNotReadyState(spot)
    }

    private fun processNotReadyState(spot: EventInterface) {
        // Overwrites any earlier pending spot, so only the latest event seen before READY is
        // activated. Under the lock, a spot that arrives once READY is set activates at once.
        synchronized(this) { if (allowActivation) activate(spot) else pendingSpot = spot }
    }

    // Persist the event to the store. Pure persistence - emits no session management events onto the intake stream.
    //
    // The store throws [NoActiveSessionException] when no session has been started yet.
    // Any other exception means the event was rejected for a reason unrelated to state (e.g. a storage write failure) and will not be requeued.
    private suspend fun eventInternal(event: EventInterface): Boolean = try {
        sessionTracker.event(event)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a rejected event.
        throw e
    } catch (e: NoActiveSessionException) {
        Logger.warn("event", "Event ${event.name} not persisted (no active session) - re-queuing for next session")
        // Only the no-session case reaches onEventUnpersisted; other failures are logged and
        // dropped.
        onEventUnpersisted?.invoke(event)
        false
    } catch (e: Exception) {
        Logger.error("event", "Event rejected: ${event.name} - $e")
        false
    }

    private suspend fun activateInternal(event: EventInterface) {
        Logger.debug("campaign", "Activation started: ${event.name}")
        // Disabling activations stops work before campaign matching, so no CampaignShown or
        // CampaignResolved event is recorded.
        if (!isActivationsEnabled) return
        val match = campaignManager.evaluateMatch(event, event.properties) ?: return

        // A gate campaign is not dispatched; it is reported as resolved without continuation.
        val isGateCampaign = isGate(match.action.url)
        // Gate campaigns are reported as resolved with SkippedNoContinuation and are never
        // dispatched.
        if (isGateCampaign) {
            recordSystemEvent(Event(SystemEvents.CAMPAIGN_RESOLVED, Clock.System.now().toEpochMilliseconds(), mapOf(
                "campaignId" to match.campaign.id,
                "result" to ResolutionOrchestrator.RESULT_SKIPPED_NO_CONTINUATION,
            ), EventType.SYSTEM))
            return
        }

        val context = ActionContext(match.campaign.id, match.campaign.name, event.name, event.properties)
        // Dispatch first, then record CampaignShown.
        campaignManager.dispatch(match, context)
        recordSystemEvent(Event(SystemEvents.CAMPAIGN_SHOWN, Clock.System.now().toEpochMilliseconds(), mapOf(
            "source" to event.name,
            "campaignId" to match.campaign.id,
        ), EventType.SYSTEM))
    }

    private suspend fun setState(newState: AmSessionState) {
        state.value = newState
        if (newState == AmSessionState.READY) {
            // Only one spot is kept while not ready; it is replayed once on READY and cleared, so
            // a later READY does not activate it again.
            synchronized(this) { pendingSpot.also { pendingSpot = null } }?.let { activate(it) }
        }
    }

    private suspend fun dispatchSystemEvent(event: EventInterface) {
        val currentListener = systemEventsListener
        if (currentListener != null) {
            try { currentListener.onEvent(event) } catch (e: Exception) {
                Logger.error("session", "Error dispatching event ${event.name}: $e")
            }
        } else {
            // With no listener, system events wait in FIFO order until one is assigned; a listener
            // assigned meanwhile, whose drain may have ended, takes them now.
            pendingSystemEventsMutex.withLock { pendingSystemEvents.addLast(event) }
            systemEventsListener?.let { drainPendingSystemEvents(it) }
        }
    }

    private suspend fun drainPendingSystemEvents(listener: SystemEventsListener) {
        while (true) {
            // Holding pendingSystemEventsMutex, take exactly one event or stop.
            val event = pendingSystemEventsMutex.withLock { pendingSystemEvents.removeFirstOrNull() } ?: return
            // Called outside the lock so onEvent can safely re-enter dispatchSystemEvent / acquire pendingSystemEventsMutex without deadlocking.
            try { listener.onEvent(event) } catch (e: Exception) {
                Logger.error("session", "Error draining pending event ${event.name}: $e")
            }
        }
    }
}
