package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface

/**
 * Campaigns are loaded by fetchCampaigns or loadCachedCampaigns before matching or activation
 * returns anything.
 */
internal interface CampaignManagerInterface {
    suspend fun fetchCampaigns()
    suspend fun loadCachedCampaigns()

    /** Returns the currently loaded campaigns (after fetch/cache). */
    val campaigns: List<Campaign>

    /**
     * Determine whether an event should activate campaigns without executing actions yet.
     */
    suspend fun evaluateMatch(event: EventInterface, properties: Map<String, Any>): MatchResult?

    /** Dispatch all actions for a specific match. */
    fun dispatch(match: MatchResult, context: ActionContext)

    /**
     * Select and execute the first matching campaign.
     */
    suspend fun activate(event: EventInterface, properties: Map<String, Any>): Campaign?
    suspend fun getDeviceData(): Map<String, Any?>
    /**
     * Each data getter returns a map of values for the matching dataset type used when evaluating
     * campaigns.
     */
    suspend fun getUserData(): Map<String, Any?>
    suspend fun getSessionData(): Map<String, Any?>
    /**
     * The dataset type is passed so its own settings select which events are included.
     */
    suspend fun getTriggeredEventData(type: DataSetType.TriggeredEvent): Map<String, Any?>
    suspend fun getEventsData(type: DataSetType.Events): Map<String, Any?>
    suspend fun getCustomData(): Map<String, Any?>
}
