package tools.amply.sdk.campaigns

/**
 * A null return means no campaigns config is available from that source.
 */
internal interface CampaignsSource {
    suspend fun loadCampaigns(): CampaignsConfig?
    suspend fun loadCachedCampaigns(): CampaignsConfig?
}
