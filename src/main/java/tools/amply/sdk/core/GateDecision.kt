package tools.amply.sdk.core

/** The outcome of one gate evaluation: either it let the action/flow proceed or it was
 *  cancelled. */
sealed class GateDecision {
    data class Proceed(val reason: ProceedReason) : GateDecision()
    /**
     * Singleton: a cancellation carries no reason.
     */
    object Cancelled : GateDecision()
}
