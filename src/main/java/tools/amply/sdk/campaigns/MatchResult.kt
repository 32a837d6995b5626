/*
 * Pairs a matched campaign with its action as one result value.
 */
package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.Action

internal data class MatchResult(val campaign: Campaign, val action: Action)
