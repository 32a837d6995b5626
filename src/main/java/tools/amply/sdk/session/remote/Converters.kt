/*
 * Converts stored session, event and attribute rows into the serializable DTOs sent remotely. A
 * session converts each of its events, and each event turns its typed attribute rows into a list
 * of name/value JSON objects through notNullValue and toJsonProperties. Timestamps are rendered
 * with format, while each event also keeps its raw millisecond value.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.utils.format

internal fun SessionEntity.toRemote(events: List<EventWithAttributes>) = SessionDto(
    id = id,
    number = SessionVersionDto(
        global = numberInApp,
        version = numberInVersion,
    ),
    startDate = startTimestampMs.format(),
    finishDate = endTimestampMs?.format(),
    events = events.map { it.toRemote() },
)

internal fun EventWithAttributes.toRemote() = EventDto(
    id = event.id,
    name = event.eventName,
    type = event.eventType.toRemote(),
    params = attributes.associate { it.attributeKey to it.notNullValue() }.toJsonProperties(),
    timestamp = event.timestampMs,
    date = event.timestampMs.format(),
)

/**
 * Reads only the column that valueType names; a null in that column throws NullPointerException.
 */
internal fun EventAttributeEntity.notNullValue() = when (valueType) {
    AttributeValueType.STRING -> stringValue!!
    AttributeValueType.LONG -> longValue!!
    AttributeValueType.DOUBLE -> doubleValue!!
    AttributeValueType.BOOLEAN -> booleanValue!!
}


internal fun LocalEventType.toRemote() = when (this) {
    LocalEventType.SYSTEM -> EventTypeDto.SYSTEM
    LocalEventType.CUSTOM -> EventTypeDto.CUSTOM
}


/**
 * Numbers and booleans stay JSON-typed; anything else becomes its toString text, e.g. "n" to 3
 * gives {"name":"n","value":3}.
 */
internal fun Map<String, Any>.toJsonProperties() = map {
    JsonObject(
        mapOf(
            "name" to JsonPrimitive(it.key),
            "value" to when (val value = it.value) {
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is Enum<*> -> JsonPrimitive(value.toString())
                else -> JsonPrimitive(value.toString())
            }
        )
    )
}

/**
 * Uses the same value rule, but builds one object keyed by entry key, e.g. {"n":3}.
 */
internal fun Map<String, Any>.toJsonObjectProperties() =
    JsonObject(mapValues {
        when (val value = it.value) {
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Enum<*> -> JsonPrimitive(value.toString())
            else -> JsonPrimitive(value.toString())
        }
    })
