/*
 * Identifies an event by name and type string, with parameters empty by default.
 */
package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType

internal data class TriggerEvent(
    val name: String,
    val type: String,
    val params: List<DataSetType.EventParam> = emptyList()
)
