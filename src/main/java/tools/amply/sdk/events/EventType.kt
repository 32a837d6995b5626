/*
 * Defines two event kinds; for each one, the serialized name and the toString output are the same
 * lowercase string, "custom" or "system".
 */
package tools.amply.sdk.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EventType {
    @SerialName("custom")
    CUSTOM,

    @SerialName("system")
    SYSTEM;

    override fun toString(): String = when (this) {
        CUSTOM -> "custom"
        SYSTEM -> "system"
    }
}
