/*
 * Serializable event record whose params stay raw JSON objects, so their fields need no fixed
 * schema.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class EventDto(
    val id: String,
    val name: String,
    val type: EventTypeDto,
    val params: List<JsonObject>,
    val timestamp: Long,
    val date: String,
)
