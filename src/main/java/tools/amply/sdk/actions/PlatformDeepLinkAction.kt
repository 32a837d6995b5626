/*
 * Runs a deep-link action. It reads the URL from the action data and offers it, with the campaign
 * info, to the registered listeners. Only if none of them claims it does the action open the URL
 * as a VIEW intent from the resumed activity, with the same info attached as JSON.
 */
package tools.amply.sdk.actions

import android.content.Intent
import android.net.Uri
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

internal class PlatformDeepLinkAction(
    override val id: String,
    override val rules: RuleInterface?,
    override val dataSets: List<DataSetType>,
    override val data: Map<String, Any>,
    private val deepLinkManager: DeepLinkManager,
    private val sessionTracker: PlatformSessionTracker
) : Action {

    override val type = ActionType.DEEP_LINK

    override fun execute(context: ActionContext) {
        // Without a usable url entry, the action does nothing at all.
        val url = this.url ?: return
        val info = buildDeepLinkInfo(url, data, context)

        val wasHandled = deepLinkManager.handle(url, info)
        if (!wasHandled) {
            try {
                // A null resumed activity throws here and, like a URI with no activity to handle
                // it, is caught and only logged.
                sessionTracker.resumedActivity!!.startActivity(url.asUrlIntent(info))
            } catch (e: Exception) {
                Logger.debug("deeplink", "Unable to run url $url, error: ${e.message}")
            }
        }
    }

    private fun String.asUrlIntent(data: Map<String, Any>) = Intent(Intent.ACTION_VIEW).apply {
        this.data = Uri.parse(this@asUrlIntent)
        attach(data)
    }
}
