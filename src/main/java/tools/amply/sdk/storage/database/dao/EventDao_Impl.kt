/*
 * Stores analytics events and their typed attributes in SQLite through Room's connection API, and
 * reads them back either as bare event rows or paired with their attributes. Most methods wrap
 * their work in performSuspending; its flags choose whether the block is read-only and whether it
 * runs inside a transaction. Inserts and updates reuse adapters built once in the constructor.
 * Reads that return EventWithAttributes step through the events result twice. The first pass
 * collects event ids as keys of a map of empty lists, a helper then fills those lists from
 * event_attributes with batched IN queries, and the second pass builds each result and looks up
 * its list by id. Event types and attribute value types are stored as converter-produced text, and
 * booleans are stored as 0/1 integers.
 */
package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.EventAggregateRow
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.entity.NamedEventAggregateRow

/**
 * Implements EventDao over one RoomDatabase. The three adapter fields are built once in init and
 * reused by insert, insertAttributes and updateAll. The other methods prepare, bind and close
 * their own statement on each call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "ReplaceGetOrSet")
public class EventDao_Impl(
  __db: RoomDatabase,
) : EventDao {
  /**
   * Handed to every performSuspending and performInTransactionSuspending call, which supplies the
   * connection each block runs on.
   */
  private val __db: RoomDatabase

  /**
   * Writes one events row per entity. Because of INSERT OR REPLACE, inserting an id that already
   * exists replaces that row instead of failing.
   */
  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity>

  /**
   * Writes event_attributes rows with the same replace-on-conflict rule, keyed by the attribute
   * row's own id.
   */
  private val __insertAdapterOfEventAttributeEntity: EntityInsertAdapter<EventAttributeEntity>

  /**
   * Rewrites every column of an events row, matched by id.
   */
  private val __updateAdapterOfEventEntity: EntityDeleteOrUpdateAdapter<EventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEventEntity = object : EntityInsertAdapter<EventEntity>() {
      // The column order in this SQL fixes bind positions 1 to 6 below. Reordering either side
      // without the other stores values in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `events` (`id`,`session_id`,`event_name`,`timestamp_ms`,`event_type`,`is_reported`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.timestampMs)
        // The event type is stored as the converter's text. A null result binds SQL NULL, which
        // every read path here later rejects with error(), because it needs a non-null
        // LocalEventType.
        val _tmp: String? = EventTypeConverter.fromEventType(entity.eventType)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
        // is_reported is stored as an integer, true as 1 and false as 0. Reads treat any non-zero
        // value as true.
        val _tmp_1: Int = if (entity.isReported) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfEventAttributeEntity = object : EntityInsertAdapter<EventAttributeEntity>() {
      // Eight placeholders in column order. value_type plus the four nullable value columns let
      // one table hold string, long, double or boolean attributes.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `event_attributes` (`id`,`event_id`,`attribute_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventAttributeEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.attributeKey)
        val _tmp: String? = AttributeValueTypeConverter.fromAttributeValueType(entity.valueType)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        // Each typed value slot is bound on its own, as its value or SQL NULL. This is done
        // regardless of which valueType the entity carries.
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
        val _tmpBooleanValue: Boolean? = entity.booleanValue
        // A nullable Boolean maps to three stored states. For example, true binds 1, false binds
        // 0, and null binds SQL NULL.
        val _tmp_1: Int? = _tmpBooleanValue?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_1.toLong())
        }
      }
    }
    this.__updateAdapterOfEventEntity = object : EntityDeleteOrUpdateAdapter<EventEntity>() {
      // With UPDATE OR ABORT, a constraint violation aborts this statement. An entity whose id
      // matches no row changes nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `events` SET `id` = ?,`session_id` = ?,`event_name` = ?,`timestamp_ms` = ?,`event_type` = ?,`is_reported` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.timestampMs)
        val _tmp: String? = EventTypeConverter.fromEventType(entity.eventType)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
        val _tmp_1: Int = if (entity.isReported) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        // Position 7 feeds WHERE `id` = ?. The key column is set to the same id it is matched by,
        // so an update never moves a row to another id.
        statement.bindText(7, entity.id)
      }
    }
  }

  /**
   * Inserts one event in a write transaction: the flags are read-only false, transaction true.
   */
  public override suspend fun insert(event: EventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventEntity.insert(_connection, event)
  }

  /**
   * Inserts the whole list inside one transaction. If any item throws, the exception leaves the
   * block and the batch is rolled back. An empty list writes nothing.
   */
  public override suspend fun insertAttributes(attributes: List<EventAttributeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventAttributeEntity.insert(_connection, attributes)
  }

  /**
   * handleMultiple applies the UPDATE once per entity within a single transaction. Entities whose
   * id has no row are passed over without error.
   */
  public override suspend fun updateAll(list: List<EventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEventEntity.handleMultiple(_connection, list)
  }

  /**
   * Runs the interface's own default body inside one transaction, so the event row and its
   * attribute rows commit together or roll back together.
   */
  public override suspend fun insertEventWithAttributes(event: EventEntity, attributes: List<EventAttributeEntity>): Unit = performInTransactionSuspending(__db) {
    super@EventDao_Impl.insertEventWithAttributes(event, attributes)
  }

  /**
   * Returns the event with this id plus its attributes, or null when no events row has that id.
   */
  public override suspend fun getEventWithAttributesById(eventId: String): EventWithAttributes? {
    val _sql: String = "SELECT * FROM events WHERE id = ?"
    // Both flags are true, so the events query and the attribute lookup run in one read
    // transaction and see the same rows between the two passes.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        // getColumnIndexOrThrow fails at once if SELECT * no longer yields a column this mapping
        // needs.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        // Maps each event id to the list its attributes will be appended to. The map is shared by
        // both passes and by the relation helper.
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        // First pass: only the id is read, to register a key. A repeated id keeps its first empty
        // list.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        // reset() rewinds the same bound statement so it can be stepped again. The relation fetch
        // has to sit between the passes, so every list is filled before a result object captures
        // it.
        _stmt.reset()
        // Fills the lists in place. An event with no attribute rows keeps an empty list rather
        // than a missing entry.
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: EventWithAttributes?
        if (_stmt.step()) {
          val _tmpEvent: EventEntity?
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          // If the converter yields null, for example from a NULL column, the whole call fails
          // with IllegalStateException instead of skipping the row.
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          // Read as a Long and narrowed to Int. Any non-zero value, such as 1 or 2, becomes true.
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _tmpEvent = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          val _tmpAttributesCollection: List<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // getValue cannot miss here: the first pass registered every id of this same result
          // inside the same transaction.
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _result = EventWithAttributes(event = _tmpEvent, attributes = _tmpAttributesCollection)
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
   * Events with this name, newest first, each with its attributes. An unknown name yields an empty
   * list, and the helper returns early on the empty map without querying attributes.
   */
  public override suspend fun getEventsWithAttributesByName(eventName: String): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE event_name = ? ORDER BY timestamp_ms DESC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        // The second pass keeps the SQL order. For example, timestamps 300, 200 and 100 come back
        // in that order. Each attribute list is in whatever order the attribute query returned,
        // since that query has no ORDER BY.
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity?
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _tmpEvent = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          val _tmpAttributesCollection: List<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(event = _tmpEvent, attributes = _tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Events of one session, oldest first, each with its attributes. It follows the same two-pass
   * scheme as the other relation reads.
   */
  public override suspend fun getEventsWithAttributesBySessionId(sessionId: String):
      List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE session_id = ? ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        // The ascending order means, for example, timestamps 100, 200 and 300 come back in that
        // order.
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity?
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _tmpEvent = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          val _tmpAttributesCollection: List<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(event = _tmpEvent, attributes = _tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every event still marked is_reported = 0, across all sessions, oldest first, with attributes.
   * After markEventsAsProcessed sets a row's flag to 1, that row no longer matches this query.
   */
  public override suspend fun getUnprocessedEventsWithAttributes(): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE is_reported = 0 ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        // The list order follows timestamp_ms ascending. Rows with equal timestamps have no
        // defined order between them.
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity?
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _tmpEvent = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          val _tmpAttributesCollection: List<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(event = _tmpEvent, attributes = _tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as getUnprocessedEventsWithAttributes, but a row must also belong to the given session.
   */
  public override suspend fun getUnprocessedEventsWithAttributesInSession(sessionId: String):
      List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE session_id=? AND is_reported = 0 ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity?
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _tmpEvent = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          val _tmpAttributesCollection: List<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(event = _tmpEvent, attributes = _tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of events with this name that carry a STRING attribute whose key and text
   * value match exactly.
   */
  public override suspend fun findEventIdsByStringAttribute(
    eventName: String,
    attributeKey: String,
    attributeValue: String,
  ): List<String> {
    // The JOIN yields one row per matching attribute row, so DISTINCT collapses repeats of the
    // same event id. The 'STRING' literal only matches rows whose stored value_type text is
    // exactly that. trimMargin strips the leading | margin from each line.
    val _sql: String = """
        |
        |        SELECT DISTINCT e.id
        |        FROM events e
        |        JOIN event_attributes ea ON e.id = ea.event_id
        |        WHERE e.event_name = ?
        |          AND ea.attribute_key = ?
        |          AND ea.value_type = 'STRING'
        |          AND ea.string_value = ?
        |    
        """.trimMargin()
    // Read-only with no transaction, since a single query answers it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        _argIndex = 2
        _stmt.bindText(_argIndex, attributeKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, attributeValue)
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is e.id, the only selected column. Result order is unspecified because the
          // SQL has no ORDER BY.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Bare events of one session that are not yet reported, without attributes and in no guaranteed
   * order. This differs from getUnprocessedEventsWithAttributesInSession, which sorts by time.
   */
  public override suspend fun notReportedEvents(sessionId: String): List<EventEntity> {
    val _sql: String = "SELECT * FROM events WHERE session_id=? AND is_reported=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _item = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one placeholder per id before the connection block. For example, three ids give
   * IN(?,?,?), so the SQL text depends on the list size.
   */
  public override suspend fun getEvents(ids: List<String>): List<EventEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM events WHERE id IN(")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to positions 1..n. A duplicated id still returns its row
        // once, and ids with no row are just absent. So the result may be shorter than the input
        // and is not in input order.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column lookups come after binding. They read the prepared statement's result columns,
        // which binding does not change.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item_1: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _item_1 = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest events first, at most limit rows. For example, limit 5 with 12 stored events returns
   * the five with the largest timestamp_ms. In SQLite a negative LIMIT means no upper bound.
   */
  public override suspend fun getRecentEvents(limit: Int): List<EventEntity> {
    val _sql: String = "SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpIsReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_2 != 0
          _item = EventEntity(id = _tmpId, sessionId = _tmpSessionId, eventName = _tmpEventName, timestampMs = _tmpTimestampMs, eventType = _tmpEventType, isReported = _tmpIsReported)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts events with this name across all sessions.
   */
  public override suspend fun getEventsCount(name: String): Int {
    val _sql: String = "SELECT count(*) FROM events WHERE event_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // count(*) always yields exactly one row, so the else branch is only a fallback. toInt()
          // narrows the 64-bit count and changes it only above Int.MAX_VALUE.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts events with this name inside one session.
   */
  public override suspend fun getEventsCountInSession(name: String, sessionId: String): Int {
    val _sql: String = "SELECT count(*) FROM events WHERE session_id = ? AND event_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the SQL: session_id is position 1 and name is position 2, the reverse
        // of the argument order.
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row per (event_name, event_type) pair with its count and first and last timestamp.
   * For example, three "open" events at 10, 40 and 25 give count 3, min 10, max 40.
   */
  public override suspend fun getEventAggregates(): List<NamedEventAggregateRow> {
    val _sql: String = """
        |
        |        SELECT event_name, event_type, COUNT(*) AS count,
        |               MIN(timestamp_ms) AS min_ts, MAX(timestamp_ms) AS max_ts
        |        FROM events
        |        GROUP BY event_name, event_type
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These fixed indices follow the SELECT list order, so reordering the selected columns
        // means changing them too.
        val _columnIndexOfEventName: Int = 0
        val _columnIndexOfEventType: Int = 1
        val _columnIndexOfCount: Int = 2
        val _columnIndexOfMinTs: Int = 3
        val _columnIndexOfMaxTs: Int = 4
        val _result: MutableList<NamedEventAggregateRow> = mutableListOf<NamedEventAggregateRow>()
        while (_stmt.step()) {
          val _item: NamedEventAggregateRow
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          // A stored event_type that converts to null fails the whole call, the same as in the row
          // readers above.
          val _tmp_1: LocalEventType? = EventTypeConverter.toEventType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
          } else {
            _tmpEventType = _tmp_1
          }
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          // MIN and MAX skip NULLs, so they come back NULL only when every timestamp_ms in the
          // group is NULL.
          val _tmpMinTs: Long?
          if (_stmt.isNull(_columnIndexOfMinTs)) {
            _tmpMinTs = null
          } else {
            _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
          }
          val _tmpMaxTs: Long?
          if (_stmt.isNull(_columnIndexOfMaxTs)) {
            _tmpMaxTs = null
          } else {
            _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
          }
          _item = NamedEventAggregateRow(eventName = _tmpEventName, eventType = _tmpEventType, count = _tmpCount, minTs = _tmpMinTs, maxTs = _tmpMaxTs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets is_reported = 1 for all listed ids in one statement inside a write transaction. Unknown
   * ids are ignored, and already-reported rows stay at 1.
   */
  public override suspend fun markEventsAsProcessed(eventIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE events SET is_reported = 1 WHERE id IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in eventIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step() executes the UPDATE; it produces no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the matching events row. This method issues no statement against event_attributes.
   */
  public override suspend fun deleteEventById(eventId: String): Unit {
    val _sql: String = "DELETE FROM events WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same placeholder expansion as getEvents. All matching rows are removed by one
   * statement, so the delete succeeds or fails as a whole.
   */
  public override suspend fun deleteEventsByIds(eventIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM events WHERE id IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in eventIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only strictly older rows. For example, with timestampMs = 1000, a row at 999 is
   * deleted and a row at 1000 is kept.
   */
  public override suspend fun deleteEventsOlderThan(timestampMs: Long): Unit {
    val _sql: String = "DELETE FROM events WHERE timestamp_ms < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestampMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs caller-supplied SQL, with the query's own binding function filling its parameters.
   * Returns the first column of the first row as Int, or 0 when there is no row.
   */
  public override suspend fun countEvents(query: RoomRawQuery): Int {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single row from caller-supplied SQL by the column names count, min_ts and max_ts. A
   * missing column is tolerated rather than thrown.
   */
  public override suspend fun aggregateEvents(query: RoomRawQuery): EventAggregateRow {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 for an absent name, unlike the getColumnIndexOrThrow calls
        // elsewhere.
        val _columnIndexOfCount: Int = getColumnIndex(_stmt, "count")
        val _columnIndexOfMinTs: Int = getColumnIndex(_stmt, "min_ts")
        val _columnIndexOfMaxTs: Int = getColumnIndex(_stmt, "max_ts")
        val _result: EventAggregateRow
        if (_stmt.step()) {
          val _tmpCount: Long
          // A missing count column gives 0, and a missing or NULL min_ts or max_ts gives null. For
          // example, SELECT COUNT(*) AS count FROM events fills count and leaves both timestamps
          // null.
          if (_columnIndexOfCount == -1) {
            _tmpCount = 0
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount)
          }
          val _tmpMinTs: Long?
          if (_columnIndexOfMinTs == -1) {
            _tmpMinTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMinTs)) {
              _tmpMinTs = null
            } else {
              _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
            }
          }
          val _tmpMaxTs: Long?
          if (_columnIndexOfMaxTs == -1) {
            _tmpMaxTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMaxTs)) {
              _tmpMaxTs = null
            } else {
              _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
            }
          }
          _result = EventAggregateRow(count = _tmpCount, minTs = _tmpMinTs, maxTs =
              _tmpMaxTs)
        } else {
          // A query with no row at all is an error, because the return type is non-null. An
          // aggregate SELECT without GROUP BY still returns one row even over an empty table.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <tools.amply.sdk.storage.database.entity.EventAggregateRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends attribute rows to the lists in _map, matching each row's event_id to a key. Keys with
   * no matching rows keep their lists unchanged.
   */
  private
      fun __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<EventAttributeEntity>>): Unit {
    val __mapKeySet: Set<String> = _map.keys
    // With no keys there is no IN list to build, so nothing is queried.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // 999 is SQLite's long-standing default cap on bound parameters per statement. Larger maps are
    // split by recursiveFetchArrayMap into chunks of at most 999 keys, each handled by a recursive
    // call; for example, 2500 ids run queries of 999, 999 and 502. The chunks hold the caller's
    // own list objects, so appended rows reach _map.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The explicit column list fixes the positional indices read below.
    _stringBuilder.append("SELECT `id`,`event_id`,`attribute_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value` FROM `event_attributes` WHERE `event_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in key-set iteration order. The IN test does not depend on that order.
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // Looked up by name. If the column is absent, the helper returns with the lists untouched.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "event_id")
      if (_itemKeyIndex == (-1)) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfEventId: Int = 1
      val _columnIndexOfAttributeKey: Int = 2
      val _columnIndexOfValueType: Int = 3
      val _columnIndexOfStringValue: Int = 4
      val _columnIndexOfLongValue: Int = 5
      val _columnIndexOfDoubleValue: Int = 6
      val _columnIndexOfBooleanValue: Int = 7
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A row whose event_id is not a key in this map is skipped.
        val _tmpRelation: MutableList<EventAttributeEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: EventAttributeEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpAttributeKey: String
          _tmpAttributeKey = _stmt.getText(_columnIndexOfAttributeKey)
          val _tmpValueType: AttributeValueType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfValueType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfValueType)
          }
          // value_type must convert to a non-null AttributeValueType; otherwise the whole read
          // fails with IllegalStateException.
          val _tmp_1: AttributeValueType? = AttributeValueTypeConverter.toAttributeValueType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.AttributeValueType', but it was NULL.")
          } else {
            _tmpValueType = _tmp_1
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
          // Decodes the stored boolean: 0 becomes false, any other integer becomes true, and NULL
          // stays null.
          val _tmpBooleanValue: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfBooleanValue)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfBooleanValue).toInt()
          }
          _tmpBooleanValue = _tmp_2?.let { it != 0 }
          _item_1 = EventAttributeEntity(id = _tmpId, eventId = _tmpEventId, attributeKey = _tmpAttributeKey,
              valueType = _tmpValueType, stringValue = _tmpStringValue, longValue = _tmpLongValue,
              doubleValue = _tmpDoubleValue, booleanValue = _tmpBooleanValue)
          // Rows are appended in the order the attribute query returns them, which is undefined
          // without an ORDER BY.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no type converter classes. The converters used above are called directly by name.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
