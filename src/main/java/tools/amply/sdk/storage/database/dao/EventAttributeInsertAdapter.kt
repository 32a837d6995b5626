/*
 * Binds one EventAttributeEntity into an INSERT OR REPLACE on event_attributes, so a row whose
 * primary key already exists is replaced rather than rejected. createQuery supplies the SQL with
 * eight positional placeholders, and bind fills them in column order from the entity. The value
 * type goes through AttributeValueTypeConverter, and each nullable column gets SQL NULL when its
 * value is absent.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.entity.EventAttributeEntity

internal class EventAttributeInsertAdapter : EntityInsertAdapter<EventAttributeEntity>() {
    /**
     * The column order here fixes the bind indexes below: 1 is id, 2 is event_id, 3 is
     * attribute_key and 8 is boolean_value.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `event_attributes` (`id`,`event_id`,`attribute_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EventAttributeEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.attributeKey)
        // The enum is stored as the converter's string, and a null result binds NULL at index 4.
        val _tmpValueType: String? = AttributeValueTypeConverter.fromAttributeValueType(entity.valueType)
        if (_tmpValueType == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpValueType)
        }
        val _tmpStringValue: String? = entity.stringValue
        if (_tmpStringValue == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpStringValue)
        }
        val _tmpLongValue: Long? = entity.longValue
        if (_tmpLongValue == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpLongValue)
        }
        val _tmpDoubleValue: Double? = entity.doubleValue
        if (_tmpDoubleValue == null) {
            statement.bindNull(7)
        } else {
            statement.bindDouble(7, _tmpDoubleValue)
        }
        // SQLite has no boolean type, so true binds as 1 and false as 0, and null stays NULL. For
        // example, booleanValue = false binds 0 at index 8.
        val _tmpBooleanValue: Int? = entity.booleanValue?.let { value -> if (value) 1 else 0 }
        if (_tmpBooleanValue == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _tmpBooleanValue.toLong())
        }
    }
}
