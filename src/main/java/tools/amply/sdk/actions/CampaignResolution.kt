/*
 * Callback that a presenter uses to report how a campaign ended.
 */
package tools.amply.sdk.actions

interface CampaignResolution {
    fun resolve(result: CampaignResult)
}
