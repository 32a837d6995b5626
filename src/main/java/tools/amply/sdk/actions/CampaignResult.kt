/*
 * Outcomes a campaign resolution can report: completed, dismissed or unavailable.
 */
package tools.amply.sdk.actions

enum class CampaignResult {
    Completed,
    Dismissed,
    Unavailable
}
