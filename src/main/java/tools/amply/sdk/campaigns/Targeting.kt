/*
 * Groups targeting rules with typed data sets and an optional raw map, null by default.
 */
package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

internal data class Targeting(
    val rules: RuleInterface,
    val dataSets: List<DataSetType>,
    val rawDataSets: Map<String, Any?>? = null
)
