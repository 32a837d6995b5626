package tools.amply.sdk.actions

import android.content.Context
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

class PlatformActionFactory(
    private val sessionTracker: PlatformSessionTracker,
    private val deepLinkManager: DeepLinkManager,
    private val context: Context
) : ActionFactory {

    /**
     * Only the rate review and deep link types are matched; any other string, including wrong
     * case, yields null.
     */
    override fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any>
    ): Action? {
        // Rate review needs an Android context, while deep link needs the link manager instead.
        return if (type == ActionType.RATE_REVIEW.value) {
            PlatformRateReviewAction(
                id,
                rules,
                dataSets,
                data,
                sessionTracker,
                context
            )
        } else if (type == ActionType.DEEP_LINK.value) {
            PlatformDeepLinkAction(
                id,
                rules,
                dataSets,
                data,
                deepLinkManager,
                sessionTracker
            )
        } else {
            null
        }
    }
}
