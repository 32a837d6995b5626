/*
 * Stores CustomPropertyValueType as its constant name; null stays null both ways.
 */
package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType

object CustomPropertyValueTypeConverter {
    @TypeConverter
    fun fromCustomPropertyValueType(value: CustomPropertyValueType?): String? = value?.name

    /**
     * Text not exactly matching a constant name makes valueOf throw.
     */
    @TypeConverter
    fun toCustomPropertyValueType(value: String?): CustomPropertyValueType? =
        value?.let { CustomPropertyValueType.valueOf(it) }
}
