/*
 * Serializable device record pairing an optional id with a JSON property object.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DeviceDto(
    val id: String?,
    val properties: JsonObject,
)
