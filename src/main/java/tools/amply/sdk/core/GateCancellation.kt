package tools.amply.sdk.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tools.amply.sdk.actions.CampaignPresenter

/**
 * The cancellation callback registered on the gate continuation. Cancels the
 * coordinator, dismisses a shown presenter on the main dispatcher and cancels
 * the call scope.
 */
internal class GateCancellation(
    private val coordinatorRef: Ref.ObjectRef<ResolutionCoordinator?>,
    private val presenterRef: Ref.ObjectRef<CampaignPresenter?>,
    private val orchestrator: ResolutionOrchestrator,
    private val callScope: CoroutineScope,
    private val dismissOnce: (CampaignPresenter) -> Unit,
) : (Throwable?) -> Unit {

    /**
     * Order matters: the coordinator is cancelled before the call scope, and dismissal gets its
     * own scope so cancelling the call scope cannot stop it.
     */
    override fun invoke(throwable: Throwable?) {
        coordinatorRef.element?.cancel()
        presenterRef.element?.let { presenter ->
            CoroutineScope(orchestrator.mainDispatcher).launch {
                dismissOnce(presenter)
            }
        }
        callScope.cancel()
    }
}
