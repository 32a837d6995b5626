/*
 * Stores LocalEventType as its constant name for Room, and converts one to one between it and the
 * domain EventType.
 */
package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.entity.LocalEventType

object EventTypeConverter {
    @TypeConverter
    fun fromEventType(value: LocalEventType?): String? = value?.name

    @TypeConverter
    fun toEventType(value: String?): LocalEventType? = value?.let { LocalEventType.valueOf(it) }
}

/**
 * Exhaustive when without else: a new EventType constant stops compilation until it is mapped
 * here.
 */
fun EventType.toLocal(): LocalEventType = when (this) {
    EventType.CUSTOM -> LocalEventType.CUSTOM
    EventType.SYSTEM -> LocalEventType.SYSTEM
}

fun LocalEventType.toDomain(): EventType = when (this) {
    LocalEventType.CUSTOM -> EventType.CUSTOM
    LocalEventType.SYSTEM -> EventType.SYSTEM
}
