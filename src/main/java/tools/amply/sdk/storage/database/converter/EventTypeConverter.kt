package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.storage.database.entity.LocalEventType

/**
 * Persists LocalEventType by name; a renamed constant throws in valueOf when old rows load.
 */
object EventTypeConverter {
    @TypeConverter
    fun fromEventType(value: LocalEventType?): String? = value?.name

    @TypeConverter
    fun toEventType(value: String?): LocalEventType? = value?.let { LocalEventType.valueOf(it) }
}
