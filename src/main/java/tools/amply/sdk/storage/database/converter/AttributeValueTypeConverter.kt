/*
 * Persists AttributeValueType as its constant name text; null maps to null.
 */
package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.storage.database.entity.AttributeValueType

object AttributeValueTypeConverter {
    @TypeConverter
    fun fromAttributeValueType(value: AttributeValueType?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException for text matching no constant name.
     */
    @TypeConverter
    fun toAttributeValueType(value: String?): AttributeValueType? =
        value?.let { AttributeValueType.valueOf(it) }
}
