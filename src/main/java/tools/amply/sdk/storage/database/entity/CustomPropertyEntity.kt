/*
 * Stores one custom property per key as a Room row, keeping its value in the nullable column that
 * matches valueType and reading it back through toTypedValue.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Typed value for custom properties.
 */
@Entity(
    tableName = CustomPropertyEntity.TABLE_NAME,
    indices = [
        Index(value = ["property_key"], unique = true)
    ]
)
/**
 * Because propertyKey is the primary key, each key has at most one row, and toTypedValue reads
 * only the column named by valueType.
 */
data class CustomPropertyEntity(
    @PrimaryKey
    @ColumnInfo(name = "property_key")
    val propertyKey: String,

    @ColumnInfo(name = "value_type")
    val valueType: CustomPropertyValueType,

    @ColumnInfo(name = "string_value")
    val stringValue: String? = null,

    @ColumnInfo(name = "long_value")
    val longValue: Long? = null,

    @ColumnInfo(name = "double_value")
    val doubleValue: Double? = null,

    @ColumnInfo(name = "boolean_value")
    val booleanValue: Boolean? = null,

    @ColumnInfo(name = "datetime_value")
    val datetimeValue: Long? = null,

    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long
) {
    companion object {
        const val TABLE_NAME = "custom_properties"
    }

    /** Gets the typed value based on valueType */
    fun toTypedValue(): Any? = when (valueType) {
        // Only the matching column is read: valueType LONG with just stringValue set returns null.
        CustomPropertyValueType.STRING -> stringValue
        CustomPropertyValueType.LONG -> longValue
        CustomPropertyValueType.DOUBLE -> doubleValue
        CustomPropertyValueType.BOOLEAN -> booleanValue
        // Returns the raw Long, so callers must check valueType to tell it apart from LONG.
        CustomPropertyValueType.DATETIME -> datetimeValue
    }
}
