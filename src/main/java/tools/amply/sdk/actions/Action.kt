/*
 * Common shape of every action: identity, kind, optional rules, data sets and raw data, plus an
 * execute step.
 */
package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

interface Action {
    val id: String
    val type: ActionType
    val rules: RuleInterface?
    val dataSets: List<DataSetType>
    val data: Map<String, Any>

    /**
     * Null when data has no "url" entry or it is not a String.
     */
    val url: String?
        get() = data["url"] as? String

    fun execute(context: ActionContext)
}
