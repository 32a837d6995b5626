/*
 * Event type serialized as the lowercase strings "custom" or "system" instead of the constant
 * names.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class EventTypeDto {
    @SerialName("custom")
    CUSTOM,

    @SerialName("system")
    SYSTEM,
}
