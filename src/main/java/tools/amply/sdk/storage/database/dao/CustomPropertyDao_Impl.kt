/*
 * Stores custom properties as rows of the custom_properties table. Each row holds a key, a
 * value-type tag, one nullable column for each kind of value, and an update timestamp. Both write
 * paths share one insert adapter whose INSERT OR REPLACE replaces a conflicting row instead of
 * failing. Reads prepare SELECT statements, find columns by name and rebuild entities with the
 * same null and boolean mapping the adapter uses when writing. Every call runs through
 * performSuspending: reads are flagged read-only and writes run in a transaction.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.converter.CustomPropertyValueTypeConverter
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CustomPropertyDao_Impl(
  __db: RoomDatabase,
) : CustomPropertyDao {
  /**
   * Connection source for every method here; each call obtains its connection through
   * performSuspending instead of holding one.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so both write paths bind columns
   * identically.
   */
  private val __insertAdapterOfCustomPropertyEntity: EntityInsertAdapter<CustomPropertyEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfCustomPropertyEntity = object : EntityInsertAdapter<CustomPropertyEntity>() {
      // The column list fixes placeholder positions 1 to 8, and bind relies on them by number, so
      // reordering columns means renumbering every bind call below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `custom_properties` (`property_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value`,`datetime_value`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?)"

      // Fills all eight placeholders for one entity. Each nullable field becomes SQL NULL when
      // absent, so a property whose longValue is 5 and whose other value fields are null binds 5
      // at index 4 and NULL at indexes 3, 5, 6 and 7.
      protected override fun bind(statement: SQLiteStatement, entity: CustomPropertyEntity) {
        statement.bindText(1, entity.propertyKey)
        // If the converter yields null, NULL is stored. A later getAll or getByKey that reaches
        // such a row throws, because both require a non-null value type.
        val _tmp: String? = CustomPropertyValueTypeConverter.fromCustomPropertyValueType(entity.valueType)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        val _tmpStringValue: String? = entity.stringValue
        if (_tmpStringValue == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpStringValue)
        }
        val _tmpLongValue: Long? = entity.longValue
        if (_tmpLongValue == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLongValue)
        }
        val _tmpDoubleValue: Double? = entity.doubleValue
        if (_tmpDoubleValue == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpDoubleValue)
        }
        val _tmpBooleanValue: Boolean? = entity.booleanValue
        // Booleans are stored as 0/1 integers
        val _tmpBooleanInt: Int? = _tmpBooleanValue?.let { if (it) 1 else 0 }
        if (_tmpBooleanInt == null) {
          statement.bindNull(6)
        } else {
          // SQLite binds integers only as Long, so the 0/1 Int is widened here.
          statement.bindLong(6, _tmpBooleanInt.toLong())
        }
        val _tmpDatetimeValue: Long? = entity.datetimeValue
        if (_tmpDatetimeValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDatetimeValue)
        }
        // updatedAtMs is non-nullable and is bound without a null branch; a row is always written
        // with a timestamp.
        statement.bindLong(8, entity.updatedAtMs)
      }
    }
  }

  /**
   * Writes one entity in its own transaction; a row that conflicts with it is replaced, not
   * duplicated.
   */
  public override suspend fun upsert(property: CustomPropertyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomPropertyEntity.insert(_connection, property)
  }

  /**
   * Writes the whole list inside one transaction, so a failure partway through leaves none of the
   * list written. An empty list binds nothing.
   */
  public override suspend fun upsertAll(properties: List<CustomPropertyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomPropertyEntity.insert(_connection, properties)
  }

  /**
   * Returns every row. The query has no ORDER BY, so the list order is whatever SQLite yields and
   * callers should not rely on it.
   */
  public override suspend fun getAll(): List<CustomPropertyEntity> {
    val _sql: String = "SELECT * FROM custom_properties"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once, before any row is read; a missing column throws here
        // instead of failing partway through the rows.
        val _columnIndexOfPropertyKey: Int = getColumnIndexOrThrow(_stmt, "property_key")
        val _columnIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "value_type")
        val _columnIndexOfStringValue: Int = getColumnIndexOrThrow(_stmt, "string_value")
        val _columnIndexOfLongValue: Int = getColumnIndexOrThrow(_stmt, "long_value")
        val _columnIndexOfDoubleValue: Int = getColumnIndexOrThrow(_stmt, "double_value")
        val _columnIndexOfBooleanValue: Int = getColumnIndexOrThrow(_stmt, "boolean_value")
        val _columnIndexOfDatetimeValue: Int = getColumnIndexOrThrow(_stmt, "datetime_value")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CustomPropertyEntity> = mutableListOf()
        // Each successful step is one row; an empty table skips the loop and returns an empty
        // list.
        while (_stmt.step()) {
          val _item: CustomPropertyEntity
          val _tmpPropertyKey: String
          // Read without a null check, so property_key is treated as always present.
          _tmpPropertyKey = _stmt.getText(_columnIndexOfPropertyKey)
          val _tmpValueType: CustomPropertyValueType
          val _tmpValueTypeText: String?
          if (_stmt.isNull(_columnIndexOfValueType)) {
            _tmpValueTypeText = null
          } else {
            _tmpValueTypeText = _stmt.getText(_columnIndexOfValueType)
          }
          val _tmpValueTypeConverted: CustomPropertyValueType? = CustomPropertyValueTypeConverter.toCustomPropertyValueType(_tmpValueTypeText)
          // A NULL column or text the converter cannot map aborts the whole read with
          // IllegalStateException; no partial list is returned.
          if (_tmpValueTypeConverted == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.CustomPropertyValueType', but it was NULL.")
          } else {
            _tmpValueType = _tmpValueTypeConverted
          }
          val _tmpStringValue: String?
          if (_stmt.isNull(_columnIndexOfStringValue)) {
            _tmpStringValue = null
          } else {
            _tmpStringValue = _stmt.getText(_columnIndexOfStringValue)
          }
          val _tmpLongValue: Long?
          if (_stmt.isNull(_columnIndexOfLongValue)) {
            _tmpLongValue = null
          } else {
            _tmpLongValue = _stmt.getLong(_columnIndexOfLongValue)
          }
          val _tmpDoubleValue: Double?
          if (_stmt.isNull(_columnIndexOfDoubleValue)) {
            _tmpDoubleValue = null
          } else {
            _tmpDoubleValue = _stmt.getDouble(_columnIndexOfDoubleValue)
          }
          val _tmpBooleanValue: Boolean?
          val _tmpBooleanInt: Int?
          if (_stmt.isNull(_columnIndexOfBooleanValue)) {
            _tmpBooleanInt = null
          } else {
            // Any nonzero stored integer reads back as true on the next line, so 2 becomes true
            // and 0 becomes false.
            _tmpBooleanInt = _stmt.getLong(_columnIndexOfBooleanValue).toInt()
          }
          _tmpBooleanValue = _tmpBooleanInt?.let { it != 0 }
          val _tmpDatetimeValue: Long?
          if (_stmt.isNull(_columnIndexOfDatetimeValue)) {
            _tmpDatetimeValue = null
          } else {
            _tmpDatetimeValue = _stmt.getLong(_columnIndexOfDatetimeValue)
          }
          val _tmpUpdatedAtMs: Long
          // Read without a null check, so the timestamp column is treated as always set.
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CustomPropertyEntity(_tmpPropertyKey,_tmpValueType,_tmpStringValue,_tmpLongValue,_tmpDoubleValue,_tmpBooleanValue,_tmpDatetimeValue,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the key to the single placeholder and steps once, so only the first matching row is
   * mapped; no match returns null rather than throwing.
   */
  public override suspend fun getByKey(key: String): CustomPropertyEntity? {
    val _sql: String = "SELECT * FROM custom_properties WHERE property_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfPropertyKey: Int = getColumnIndexOrThrow(_stmt, "property_key")
        val _columnIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "value_type")
        val _columnIndexOfStringValue: Int = getColumnIndexOrThrow(_stmt, "string_value")
        val _columnIndexOfLongValue: Int = getColumnIndexOrThrow(_stmt, "long_value")
        val _columnIndexOfDoubleValue: Int = getColumnIndexOrThrow(_stmt, "double_value")
        val _columnIndexOfBooleanValue: Int = getColumnIndexOrThrow(_stmt, "boolean_value")
        val _columnIndexOfDatetimeValue: Int = getColumnIndexOrThrow(_stmt, "datetime_value")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CustomPropertyEntity?
        if (_stmt.step()) {
          val _tmpPropertyKey: String
          _tmpPropertyKey = _stmt.getText(_columnIndexOfPropertyKey)
          val _tmpValueType: CustomPropertyValueType
          val _tmpValueTypeText: String?
          if (_stmt.isNull(_columnIndexOfValueType)) {
            _tmpValueTypeText = null
          } else {
            _tmpValueTypeText = _stmt.getText(_columnIndexOfValueType)
          }
          val _tmpValueTypeConverted: CustomPropertyValueType? = CustomPropertyValueTypeConverter.toCustomPropertyValueType(_tmpValueTypeText)
          // Same rule as in getAll: a row with an unusable value type makes the lookup throw
          // instead of returning null.
          if (_tmpValueTypeConverted == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.CustomPropertyValueType', but it was NULL.")
          } else {
            _tmpValueType = _tmpValueTypeConverted
          }
          val _tmpStringValue: String?
          if (_stmt.isNull(_columnIndexOfStringValue)) {
            _tmpStringValue = null
          } else {
            _tmpStringValue = _stmt.getText(_columnIndexOfStringValue)
          }
          val _tmpLongValue: Long?
          if (_stmt.isNull(_columnIndexOfLongValue)) {
            _tmpLongValue = null
          } else {
            _tmpLongValue = _stmt.getLong(_columnIndexOfLongValue)
          }
          val _tmpDoubleValue: Double?
          if (_stmt.isNull(_columnIndexOfDoubleValue)) {
            _tmpDoubleValue = null
          } else {
            _tmpDoubleValue = _stmt.getDouble(_columnIndexOfDoubleValue)
          }
          val _tmpBooleanValue: Boolean?
          val _tmpBooleanInt: Int?
          if (_stmt.isNull(_columnIndexOfBooleanValue)) {
            _tmpBooleanInt = null
          } else {
            _tmpBooleanInt = _stmt.getLong(_columnIndexOfBooleanValue).toInt()
          }
          _tmpBooleanValue = _tmpBooleanInt?.let { it != 0 }
          val _tmpDatetimeValue: Long?
          if (_stmt.isNull(_columnIndexOfDatetimeValue)) {
            _tmpDatetimeValue = null
          } else {
            _tmpDatetimeValue = _stmt.getLong(_columnIndexOfDatetimeValue)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = CustomPropertyEntity(_tmpPropertyKey,_tmpValueType,_tmpStringValue,_tmpLongValue,_tmpDoubleValue,_tmpBooleanValue,_tmpDatetimeValue,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step executes the delete; a key with no row deletes nothing and reports nothing.
   */
  public override suspend fun deleteByKey(key: String): Unit {
    val _sql: String = "DELETE FROM custom_properties WHERE property_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in one statement inside a transaction, leaving the table itself in place.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM custom_properties"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The value-type converter is called directly on its type here, so no converter instances have
   * to be supplied and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
