package tools.amply.sdk.session

import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEvents
import tools.amply.sdk.logging.Logger

/**
 * Fetches the campaign configuration for the session, then records ConfigFetchFinished with the
 * number of campaigns loaded, whether the fetch worked or fell back to the cache.
 */
internal suspend fun fetchConfig(session: Session) {
    // A failed fetch is only logged, so ConfigFetchFinished is recorded either way, counting
    // whatever campaigns the manager holds.
    try {
        session.campaignManager.fetchCampaigns()
    } catch (e: Exception) {
        Logger.error("config", "Config fetch failed: ${e.message}")
    }
    session.recordSystemEvent(
        Event(
            SystemEvents.CONFIG_FETCH_FINISHED,
            properties = mapOf("campaigns" to session.campaignManager.campaigns.size),
            type = EventType.SYSTEM,
        )
    )
}
