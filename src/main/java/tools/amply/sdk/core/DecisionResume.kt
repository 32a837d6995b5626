/*
 * Resumes the gate continuation with only the first decision, using the shared flag, and then
 * cancels the call scope.
 */
package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class DecisionResume(
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<GateDecision>,
    private val callScope: CoroutineScope,
) : (GateDecision) -> Unit {

    override fun invoke(decision: GateDecision) {
        if (resumed.compareAndSet(false, true) && continuation.isActive) {
            continuation.resume(decision)
        }
        // Cancels on every call, including ignored or late decisions.
        callScope.cancel()
    }
}
