package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignResolution
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.actions.UnavailableReason

/**
 * Settles an intercepted navigation to exactly one [GateDecision]. Bridges the
 * UI-reported [CampaignResolution.resolve] result, the fail-paths, and a timeout,
 * racing the timeout against the UI.
 *
 * Once settled, every later `resolve`/`cancel` is logged and ignored. Allocate a fresh
 * instance per intercepted navigation.
 */
class ResolutionCoordinator(
    private val abortPolicy: AbortPolicy,
    private val mainDispatcher: CoroutineDispatcher,
    private val onDecision: (GateDecision) -> Unit,
    /** Sink for the campaign result + [UnavailableReason] (diagnostics). */
    private val onResult: (CampaignResult, UnavailableReason?) -> Unit = { _, _ -> },
    private val log: (String) -> Unit = {},
    /** When set, the timeout elapses only while foregrounded. Null → wall-clock. */
    private val foregroundClock: ForegroundClock? = null,
) : CampaignResolution {

    // Single gate shared by settle and cancel; compareAndSet lets exactly one caller win even when
    // the timeout coroutine races a UI-thread resolve.
    private val settled = AtomicBoolean(false)
    // Null until startTimeout runs. A timeout started after settling still fires, but its settle
    // is then ignored.
    private var timeoutJob: Job? = null

    /** Start the timeout race. */
    fun startTimeout(scope: CoroutineScope, timeoutMs: Long) {
        timeoutJob = scope.launch {
            // With no foregroundClock the elvis falls back to a plain wall-clock delay.
            foregroundClock?.awaitElapsedForegroundMs(timeoutMs) ?: delay(timeoutMs)
            settle(CampaignResult.Unavailable, UnavailableReason.TimedOut)
        }
    }

    /** The UI resolved the campaign. First settle wins. */
    override fun resolve(result: CampaignResult) = settle(
        result,
        if (result == CampaignResult.Unavailable) UnavailableReason.PresenterReported else null,
    )

    /** Fail-open before the campaign resolves. */
    fun failOpen(reason: UnavailableReason) = settle(CampaignResult.Unavailable, reason)

    /** Cancel the timeout; never invoke `onDecision`. */
    fun cancel() {
        // Cancel claims the same flag, so a later resolve, failOpen or timeout is dropped and
        // onDecision never fires.
        if (!settled.compareAndSet(false, true)) {
            log("campaign: cancel after settle ignored")
            return
        }
        timeoutJob?.cancel()
    }

    private fun settle(result: CampaignResult, reason: UnavailableReason?) {
        if (!settled.compareAndSet(false, true)) {
            log("campaign: late/duplicate $result ignored")
            return
        }
        timeoutJob?.cancel()
        // onResult runs synchronously on the settling thread, before the decision is posted.
        onResult(result, reason)
        val decision = decisionFor(result)
        // Deliver the decision asynchronously on the main dispatcher.
        CoroutineScope(mainDispatcher).launch { onDecision(decision) }
    }

    // Only Dismissed depends on abortPolicy; every other result proceeds.
    private fun decisionFor(result: CampaignResult): GateDecision = when (result) {
        CampaignResult.Completed -> GateDecision.Proceed(ProceedReason.Completed)
        // Dismissed cancels the gate under AbortPolicy.Cancel, otherwise it fails open.
        CampaignResult.Dismissed ->
            if (abortPolicy == AbortPolicy.Cancel) GateDecision.Cancelled
            else GateDecision.Proceed(ProceedReason.FailOpen)
        // Unavailable always fails open.
        CampaignResult.Unavailable -> GateDecision.Proceed(ProceedReason.FailOpen)
    }
}
