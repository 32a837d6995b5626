/*
 * Pairs an event's name and type with its EventAggregate.
 */
package tools.amply.sdk.storage

import tools.amply.sdk.events.EventType

internal data class NamedEventAggregate(
    val name: String,
    val type: EventType,
    val aggregate: EventAggregate
)
