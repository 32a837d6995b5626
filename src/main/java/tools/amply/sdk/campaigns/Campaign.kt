/*
 * Holds one campaign: its actions, optional targeting and trigger conditions.
 */
package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.Action

internal data class Campaign(
    val id: String,
    val name: String,
    val actions: List<Action>,
    val targeting: Targeting?,
    val triggering: List<Triggering>
)
