package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.UnavailableReason
import tools.amply.sdk.actions.buildDeepLinkInfo
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.campaigns.MatchResult
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEvents
import tools.amply.sdk.logging.Logger

/**
 * Owns one tracked event's campaign-resolution flow: persist the event →
 * evaluate the campaign rule set → look up a gate → open a
 * [ResolutionCoordinator] with the gate's abort timer → present. When no gate
 * is registered for the matched action, the action is dispatched directly and
 * the flow proceeds.
 *
 * Release of `continuation` is single-shot via an [AtomicBoolean] CAS
 * (`compareAndSet(false, true)`). Every core dependency (`campaignManager`,
 * `gateRegistry`, `recordEvent`, `recordSystemEvent`, `scope`,
 * `mainDispatcher`, `foregroundClock`) is injected.
 */
internal class ResolutionOrchestrator(
    private val campaignManager: CampaignManagerInterface,
    private val gateRegistry: GateRegistry,
    private val recordEvent: suspend (EventInterface) -> Unit,
    private val recordSystemEvent: (EventInterface) -> Unit,
    private val scope: CoroutineScope,
    internal val mainDispatcher: CoroutineDispatcher,
    private val foregroundClock: ForegroundClock? = null,
) {
    /**
     * Run the campaign-resolution gate for [eventName]/[properties], suspending
     * until a [GateDecision] is reached, and return it.
     */
    public suspend fun trackGated(
        eventName: String,
        properties: Map<String, Any>,
    ): GateDecision = suspendCancellableCoroutine { cont ->
        // Late-bound references the cancellation handler releases.
        var coordinatorRef: ResolutionCoordinator? = null
        var presenterRef: CampaignPresenter? = null
        val resumed = AtomicBoolean(false)
        val dismissed = AtomicBoolean(false)

        // Dismiss a gate's presenter at most once, from this call's state. Never
        // resumes the continuation — dismissal only tears the UI down.
        val dismissOnce: (CampaignPresenter) -> Unit = { presenter ->
            if (dismissed.compareAndSet(false, true)) presenter.dismiss()
        }

        // A child Job of the caller's context rather than a detached
        // `CoroutineScope(cont.context)` (which would drop job propagation).
        // The orchestration below runs on this scope.
        val callScope = CoroutineScope(cont.context + Job(cont.context[Job]))

        // Abandonment: cancel the coordinator first, then dismiss the presenter
        // (at most once) on the main dispatcher, then cancel the call scope.
        cont.invokeOnCancellation {
            coordinatorRef?.cancel()
            // The presenter reference exists only after the gate is armed. If cancellation lands
            // earlier, there is nothing to dismiss and only the scope is cancelled.
            presenterRef?.let { presenter -> runOnMain { dismissOnce(presenter) } }
            callScope.cancel()
        }

        runGate(
            callScope = callScope,
            eventName = eventName,
            properties = properties,
            onCoordinator = { coordinatorRef = it },
            onPresenter = { presenterRef = it },
            dismissOnce = dismissOnce,
            onDecision = { decision ->
                if (resumed.compareAndSet(false, true)) {
                    // Decisions can come from several sources: the coordinator's timer, the
                    // presenter and the fail-open paths. Only the first one resumes the caller;
                    // later ones are dropped by the CAS and just cancel the call scope again,
                    // which does nothing.
                    cont.resume(decision)
                }
                callScope.cancel()
            },
        )
    }

    /**
     * The async gate orchestration, run on [callScope]. Reports decisions
     * through [onDecision] and the armed coordinator through [onCoordinator].
     * A persist timeout, an orchestration throw or a presenter throw each
     * resolve to a fail-open decision.
     */
    private fun runGate(
        callScope: CoroutineScope,
        eventName: String,
        properties: Map<String, Any>,
        onCoordinator: (ResolutionCoordinator) -> Unit,
        onPresenter: (CampaignPresenter) -> Unit,
        dismissOnce: (CampaignPresenter) -> Unit = { it.dismiss() },
        onDecision: (GateDecision) -> Unit,
    ) {
        // The timestamp is taken when trackGated is called, not when the event is persisted.
        // Persisting can take up to 2000 ms, so the recorded time does not include that delay.
        val event = Event(
            name = eventName,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            properties = properties,
            type = EventType.CUSTOM,
        )

        callScope.launch {
            var armed: ResolutionCoordinator? = null
            try {
                // Persist with a hard 2 s ceiling; exceeding it fails open.
                val persisted = withTimeoutOrNull(GateConfig.RECORD_EVENT_TIMEOUT_MS) {
                    recordEvent(event)
                    true
                }
                // A null result only means the 2000 ms ceiling was hit. A throw from recordEvent
                // is not caught here; it falls through to the outer catch and also fails open.
                if (persisted == null) {
                    Logger.error(
                        "campaign",
                        "campaign: event persist exceeded 2000ms — failing open",
                    )
                    // A persist timeout ends the flow before any campaign is evaluated. No
                    // CampaignShown or CampaignResolved event is recorded for this call.
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }

                // The event properties are passed separately alongside the event itself, and the
                // same map is used later to build the action context.
                val match = campaignManager.evaluateMatch(event, properties)
                if (match == null) {
                    // No matching campaign → proceed immediately (nothing shown).
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }

                val context = ActionContext(
                    campaignId = match.campaign.id,
                    campaignName = match.campaign.name,
                    triggeringEvent = eventName,
                    triggeringProperties = properties,
                )

                val gate = gateRegistry.lookup(match.action.url)
                if (gate == null) {
                    // No gate registered for the action URL: dispatch the action
                    // directly and proceed immediately.
                    campaignManager.dispatch(match, context)
                    // A CampaignShown event is recorded even without a gate, so the shown count
                    // covers directly dispatched actions too.
                    recordSystemEvent(campaignShown(match, eventName))
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }

                // Matched a registered gate and it is about to be presented →
                // CampaignShown for the match.
                recordSystemEvent(campaignShown(match, eventName))

                // The coordinator runs the abort timer at the gate's timeoutMs,
                // from arming.
                val coordinator = ResolutionCoordinator(
                    abortPolicy = gate.onAbort,
                    mainDispatcher = mainDispatcher,
                    onDecision = onDecision,
                    onResult = { result, unavailableReason ->
                        emitCampaignResolved(match.campaign.id, result.name, unavailableReason)
                    },
                    log = { message -> Logger.debug("campaign", message) },
                    foregroundClock = foregroundClock,
                )
                // Arming happens before the coordinator is handed out, so every coordinator the
                // cancellation handler can reach already has its abort timer running. The timer
                // runs on callScope, so cancelling the call scope also stops it.
                coordinator.startTimeout(scope = callScope, timeoutMs = gate.timeoutMs)
                armed = coordinator
                // Hand the armed coordinator to the caller: the cancellation
                // handler must be able to tear it down even if presentation
                // throws or is cancelled below.
                onCoordinator(coordinator)
                onPresenter(gate.presenter)

                // A missing action URL becomes an empty string here and in the query parsing
                // below, so presentation still proceeds with no query parameters.
                val deepLinkInfo = buildDeepLinkInfo(match.action.url ?: "", match.action.data, context)
                val params = parseQueryParams(match.action.url ?: "")

                // Re-check before presenting: a cancellation that landed during
                // arming must not present a now-orphaned gate.
                if (!coroutineContext.isActive) {
                    // Cancelling the coordinator also stops its abort timer, so it cannot resolve
                    // the caller after the call has been abandoned.
                    coordinator.cancel()
                    return@launch
                }

                // `present()` runs on the main dispatcher; a throw from it fails open.
                runOnMain {
                    // Re-check on the main thread: cancellation can land between
                    // the guard above and the hop. Tear down the possibly-orphaned
                    // presenter and cancel the coordinator.
                    if (!callScope.isActive) {
                        // A call cancelled before presentation never shows the gate, but dismissal
                        // still goes through dismissOnce. That way a cancellation handler racing
                        // on the main thread cannot dismiss the same presenter a second time.
                        dismissOnce(gate.presenter)
                        coordinator.cancel()
                        return@runOnMain
                    }
                    try {
                        // The coordinator is the CampaignResolution handed to the presenter.
                        gate.presenter.present(params, deepLinkInfo, coordinator)
                    } catch (t: Throwable) {
                        Logger.error(
                            "campaign",
                            "campaign: presenter threw — failing open: ${t.message}",
                        )
                        // The presenter threw before it could resolve the coordinator. Failing
                        // open through the coordinator reports PresenterFailed and releases the
                        // caller without waiting for the abort timer.
                        coordinator.failOpen(UnavailableReason.PresenterFailed)
                    }
                }
            } catch (e: CancellationException) {
                // The caller cancelled: the cancellation handler tears down, nothing fails open.
                throw e
            } catch (t: Throwable) {
                // Any orchestration failure fails open.
                Logger.error(
                    "campaign",
                    "campaign: orchestration error — failing open: ${t.message}",
                )
                // Fail open through the coordinator when one is armed; otherwise
                // report the plain fail-open decision.
                if (armed != null) {
                    // Once a coordinator is armed, failure goes through it rather than calling
                    // onDecision directly. That routes the decision through the coordinator's
                    // single resolution and its CampaignResolved reporting.
                    armed.failOpen(UnavailableReason.PresenterFailed)
                } else {
                    runOnMain { onDecision(failOpen()) }
                }
            }
        }
    }

    /** The gate's decision: proceed, reason [ProceedReason.FailOpen]. */
    private fun failOpen(): GateDecision.Proceed = GateDecision.Proceed(ProceedReason.FailOpen)

    /** Run [block] on the main dispatcher. */
    private fun runOnMain(block: () -> Unit) {
        // Each hop uses a fresh scope that is not a child of callScope. The block still runs after
        // the call is cancelled, which is why dismissal and fail-open decisions posted from a
        // cancellation or catch path still reach the main thread.
        CoroutineScope(mainDispatcher).launch { block() }
    }

    /** The `CampaignShown` system event for a matched campaign. */
    private fun campaignShown(match: MatchResult, sourceEvent: String): EventInterface = Event(
        name = SystemEvents.CAMPAIGN_SHOWN,
        timestamp = Clock.System.now().toEpochMilliseconds(),
        properties = mapOf(
            "source" to sourceEvent,
            "campaignId" to match.campaign.id,
        ),
        type = EventType.SYSTEM,
    )

    /**
     * Records one `CampaignResolved` system event with the resolve result and,
     * when given, the unavailable reason.
     */
    private fun emitCampaignResolved(
        campaignId: String,
        result: String,
        unavailableReason: UnavailableReason?,
    ) {
        recordSystemEvent(
            Event(
                name = SystemEvents.CAMPAIGN_RESOLVED,
                timestamp = Clock.System.now().toEpochMilliseconds(),
                properties = buildMap {
                    put("campaignId", campaignId)
                    put("result", result)
                    if (unavailableReason != null) {
                        // The enum name is what gets recorded, so renaming an UnavailableReason
                        // constant changes the recorded analytics value.
                        put("unavailableReason", unavailableReason.name)
                    }
                },
                type = EventType.SYSTEM,
            ),
        )
    }

    public companion object {
        /** `CampaignResolved.result` values for skipped resolutions. */
        public const val RESULT_SKIPPED_NO_PRESENTER: String = "SkippedNoPresenter"
        /**
         * These values are public so they can be compared against CampaignResolved.result. This
         * class never writes them itself; the coordinator reports result.name.
         */
        public const val RESULT_SKIPPED_NO_CONTINUATION: String = "SkippedNoContinuation"
    }
}
