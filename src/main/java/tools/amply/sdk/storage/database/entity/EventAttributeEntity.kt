package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room entity representing an event attribute (key-value pair).
 *
 * Stores dynamic event properties with typed value columns.
 * Indexed for fast filtering by key and value combinations.
 *
 * @property id Unique attribute identifier
 * @property eventId Foreign key to [EventEntity]
 * @property attributeKey The attribute key name
 * @property valueType Type of value stored (STRING, LONG, DOUBLE, BOOLEAN)
 * @property stringValue String value (if valueType is STRING)
 * @property longValue Long value (if valueType is LONG)
 * @property doubleValue Double value (if valueType is DOUBLE)
 * @property booleanValue Boolean value (if valueType is BOOLEAN)
 *
 * @see EventEntity
 */
@Entity(
    tableName = EventAttributeEntity.TABLE_NAME,
    indices = [
        Index(value = ["event_id"]),
        Index(value = ["attribute_key"]),
        Index(value = ["attribute_key", "string_value"]),
        Index(value = ["attribute_key", "long_value"]),
        Index(value = ["attribute_key", "double_value"]),
        Index(value = ["attribute_key", "boolean_value"])
    ],
    foreignKeys = [
        ForeignKey(
            entity = EventEntity::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Deleting the parent EventEntity cascades and removes its attributes. The composite indexes pair
 * attribute_key with each value column, so a key filter plus a value comparison can use one index.
 * No boolean or double equality beyond those columns is indexed, and event_id is not unique, so
 * one event may have many attributes, including repeated keys.
 */
data class EventAttributeEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "event_id")
    val eventId: String,

    @ColumnInfo(name = "attribute_key")
    val attributeKey: String,

    @ColumnInfo(name = "value_type")
    val valueType: AttributeValueType,

    @ColumnInfo(name = "string_value")
    val stringValue: String? = null,

    @ColumnInfo(name = "long_value")
    val longValue: Long? = null,

    @ColumnInfo(name = "double_value")
    val doubleValue: Double? = null,

    @ColumnInfo(name = "boolean_value")
    val booleanValue: Boolean? = null
) {
    companion object {
        /** Room table name for event attributes */
        const val TABLE_NAME = "event_attributes"
    }
}
