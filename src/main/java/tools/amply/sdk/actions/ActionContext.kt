/*
 * Carries the campaign and triggering event that an action runs for.
 */
package tools.amply.sdk.actions

data class ActionContext(
    val campaignId: String,
    val campaignName: String,
    val triggeringEvent: String,
    val triggeringProperties: Map<String, Any>
)
