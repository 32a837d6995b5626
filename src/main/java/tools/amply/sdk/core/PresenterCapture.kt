/*
 * Writes each presenter it receives into a shared Ref, replacing any earlier one, so holders can
 * read the latest.
 */
package tools.amply.sdk.core

import kotlin.jvm.internal.Ref
import tools.amply.sdk.actions.CampaignPresenter

internal class PresenterCapture(private val presenterRef: Ref.ObjectRef<CampaignPresenter?>) :
    (CampaignPresenter) -> Unit {

    override fun invoke(presenter: CampaignPresenter) {
        presenterRef.element = presenter
    }
}
