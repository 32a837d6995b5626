package tools.amply.sdk.campaigns

/**
 * Each source returns a config, empty when it has no campaigns.
 */
internal interface CampaignsSource {
    suspend fun loadCampaigns(): CampaignsConfig
    suspend fun loadCachedCampaigns(): CampaignsConfig
}
