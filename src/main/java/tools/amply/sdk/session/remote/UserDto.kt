/*
 * Serializable user record: a nullable id plus a list of JSON property objects.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class UserDto(
    val id: String?,
    val properties: List<JsonObject>
)
