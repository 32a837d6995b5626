package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import tools.amply.sdk.actions.CampaignPresenter

/**
 * Dismisses a presenter at most once, however often it is invoked.
 */
internal class DismissOnce(private val dismissed: AtomicBoolean) : (CampaignPresenter) -> Unit {

    /**
     * Callers share one flag, so every wrapper on it dismisses at most once in total.
     */
    override fun invoke(presenter: CampaignPresenter) {
        if (dismissed.compareAndSet(false, true)) presenter.dismiss()
    }
}
