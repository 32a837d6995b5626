/*
 * Builds an Action from raw fields, and may return null when it cannot handle the type string.
 */
package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

interface ActionFactory {
    fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any>
    ): Action?
}
