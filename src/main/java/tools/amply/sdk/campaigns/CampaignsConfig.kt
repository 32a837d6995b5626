/*
 * Raw campaign maps, plus trigger events and an optional mute value.
 */
package tools.amply.sdk.campaigns

internal data class CampaignsConfig(
    val campaigns: List<Map<String, Any?>>,
    val triggerEvents: List<TriggerEvent> = emptyList(),
    val mute: Int? = null
)
