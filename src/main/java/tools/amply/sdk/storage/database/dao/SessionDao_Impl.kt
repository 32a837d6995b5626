/*
 * Implements SessionDao on Room's SQLite connection API. Plain queries go through __querySessions,
 * __queryCount and __execute. Each helper prepares a statement, binds arguments through a
 * callback, runs it and closes it; __readSessions maps rows to SessionEntity.
 * getAllNotReportedFullSessions batch-loads each session's events and app version into ArrayMaps
 * keyed by session id and version number, then joins them into VersionedFullSessionEntity. Inserts
 * and updates go through per-entity adapters, and updateFullSession runs the interface's default
 * body inside a transaction.
 */
package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Silences warnings about the unchecked casts, underscore local names and explicit get calls used
 * throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "ReplaceGetOrSet")
internal class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * Every connection, query and transaction in this class comes from this database.
   */
  private val __db: RoomDatabase = __db

  /**
   * One adapter instance per entity and operation, reused by every call.
   */
  private val __insertAdapterOfSessionEntity: SessionInsertAdapter = SessionInsertAdapter()

  private val __updateAdapterOfSessionEntity: SessionUpdateAdapter = SessionUpdateAdapter()

  private val __updateAdapterOfEventEntity: EventUpdateAdapter = EventUpdateAdapter()

  /**
   * Uses a writable connection inside a transaction, so a failed insert leaves no partial row.
   */
  public override suspend fun insert(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  public override suspend fun update(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionEntity.handle(_connection, session)
  }

  /**
   * All rows update in one transaction, so either every session is updated or none is.
   */
  public override suspend fun updateAll(sessions: List<SessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionEntity.handleMultiple(_connection, sessions)
  }

  public override suspend fun updateEvents(events: List<EventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEventEntity.handleMultiple(_connection, events)
  }

  /**
   * Runs the interface's default body in one transaction, so sessions and events commit together.
   */
  public override suspend fun updateFullSession(sessions: List<SessionEntity>, events: List<List<EventEntity>>): Unit = performInTransactionSuspending(__db) {
    // The super@SessionDao_Impl qualifier selects the interface's default body; calling
    // updateFullSession unqualified here would recurse into this override.
    super@SessionDao_Impl.updateFullSession(sessions, events)
  }

  /**
   * The id is bound as text to the single placeholder; when no row matches, the result is null.
   */
  public override suspend fun getSessionById(sessionId: String): SessionEntity? =
      __querySessions("SELECT * FROM sessions WHERE id = ?") { it.bindText(1, sessionId) }.firstOrNull()

  /**
   * Orders by start time, newest first, and keeps only the first row.
   */
  public override suspend fun getLatestSession(): SessionEntity? =
      __querySessions("SELECT * FROM sessions ORDER BY start_timestamp_ms DESC LIMIT 1") {}.firstOrNull()

  /**
   * An open session is one with a NULL end timestamp; when several are open, the most recently
   * started one is returned.
   */
  public override suspend fun getCurrentActiveSession(): SessionEntity? =
      __querySessions("SELECT * FROM sessions WHERE end_timestamp_ms IS NULL ORDER BY start_timestamp_ms DESC LIMIT 1") {}.firstOrNull()

  /**
   * A NULL end_timestamp_ms never compares as less than, so open sessions are never returned.
   */
  public override suspend fun getEndedSessionsOlderThan(timestampMs: Long): List<SessionEntity> =
      __querySessions("SELECT * FROM sessions WHERE end_timestamp_ms < ?") { it.bindLong(1, timestampMs) }

  /**
   * COUNT(id) counts only rows whose id is not NULL.
   */
  public override suspend fun getSessionCount(): Int = __queryCount("SELECT COUNT(id) FROM sessions") {}

  public override suspend fun sessionsCountInVersion(versionNumber: String): Int =
      __queryCount("SELECT COUNT(id) FROM sessions WHERE app_version_number=?") { it.bindText(1, versionNumber) }

  /**
   * When no row matches, nothing is deleted and no error is raised.
   */
  public override suspend fun deleteSessionById(sessionId: String): Unit =
      __execute("DELETE FROM sessions WHERE id = ?") { it.bindText(1, sessionId) }

  /**
   * Builds one IN list sized to the input. Example: ids [a, b] give "DELETE FROM sessions WHERE id
   * IN (?,?)" with a bound at index 1 and b at index 2.
   */
  public override suspend fun deleteSessionsByIds(sessionIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sessions WHERE id IN (")
    appendPlaceholders(_stringBuilder, sessionIds.size)
    _stringBuilder.append(")")
    // Statement parameters are 1-based, hence _index + 1.
    __execute(_stringBuilder.toString()) { _stmt ->
      sessionIds.forEachIndexed { _index, _item -> _stmt.bindText(_index + 1, _item) }
    }
  }

  /**
   * Read-only and in a transaction, so the sessions, their events and their versions come from one
   * consistent snapshot.
   */
  public override suspend fun getAllNotReportedFullSessions(): List<VersionedFullSessionEntity> {
    // is_reported is stored as an integer, with 0 meaning false.
    val _sql: String = "SELECT * FROM sessions WHERE is_reported=0"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _sessions: List<SessionEntity> = __readSessions(_stmt)
        // Keyed by session id. Each session starts with an empty list, so a session without events
        // still gets a list.
        val _collectionEvents: ArrayMap<String, MutableList<EventEntity>> = ArrayMap<String, MutableList<EventEntity>>()
        // Keyed by version number and holding null until the version query fills it; sessions
        // sharing a version share one key.
        val _collectionVersion: ArrayMap<String, VersionEntity?> = ArrayMap<String, VersionEntity?>()
        for (_session: SessionEntity in _sessions) {
          _collectionEvents.put(_session.id, mutableListOf())
          _collectionVersion.put(_session.appVersionNumber, null)
        }
        // Both batch loads use the same connection as the session query, after all sessions have
        // been read.
        __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection, _collectionEvents)
        __fetchRelationshipversionsAstoolsAmplySdkStorageDatabaseEntityVersionEntity(_connection, _collectionVersion)
        // getValue on the events map cannot fail, because every session id was added as a key
        // above.
        _sessions.map { _session ->
          // The foreign key on app_version_number guarantees the version row exists.
          val _tmpVersion: VersionEntity = _collectionVersion.get(_session.appVersionNumber)
              ?: error("Relationship item 'version' was expected to be NON-NULL but is NULL in @Relation involving a parent column named 'app_version_number' and entityColumn named 'number'.")
          VersionedFullSessionEntity(session = _session, events = _collectionEvents.getValue(_session.id), version = _tmpVersion)
        }
      } finally {
        // Closed in finally, so the statement is released even when the join throws.
        _stmt.close()
      }
    }
  }

  /**
   * Read-only connection with no transaction, so each query stands alone.
   */
  private suspend fun __querySessions(_sql: String, _bind: (SQLiteStatement) -> Unit): List<SessionEntity> =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          __readSessions(_stmt)
        } finally {
          _stmt.close()
        }
      }

  private suspend fun __queryCount(_sql: String, _bind: (SQLiteStatement) -> Unit): Int =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          // COUNT always yields one row; the count is narrowed to Int.
          if (_stmt.step()) _stmt.getLong(0).toInt() else 0
        } finally {
          _stmt.close()
        }
      }

  /**
   * Writable connection inside a transaction, shared by all single-statement deletes.
   */
  private suspend fun __execute(_sql: String, _bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          // A single step runs the statement; its Boolean result is ignored because a DELETE
          // returns no rows.
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

  /**
   * Column indexes are looked up by name once, before reading rows; a missing column throws.
   */
  private fun __readSessions(_stmt: SQLiteStatement): List<SessionEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfStartTimestampMs: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_ms")
    val _columnIndexOfEndTimestampMs: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_ms")
    val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
    val _columnIndexOfAppVersionNumber: Int = getColumnIndexOrThrow(_stmt, "app_version_number")
    val _columnIndexOfNumberInApp: Int = getColumnIndexOrThrow(_stmt, "number_in_app")
    val _columnIndexOfNumberInVersion: Int = getColumnIndexOrThrow(_stmt, "number_in_version")
    val _result: MutableList<SessionEntity> = mutableListOf()
    while (_stmt.step()) {
      // end_timestamp_ms is NULL for an open session, so it is checked before getLong.
      val _tmpEndTimestampMs: Long? = if (_stmt.isNull(_columnIndexOfEndTimestampMs)) null else _stmt.getLong(_columnIndexOfEndTimestampMs)
      // is_reported is turned into a Boolean by comparing with 0, and both counters are narrowed
      // from Long to Int.
      _result.add(SessionEntity(
          id = _stmt.getText(_columnIndexOfId),
          startTimestampMs = _stmt.getLong(_columnIndexOfStartTimestampMs),
          endTimestampMs = _tmpEndTimestampMs,
          isReported = _stmt.getLong(_columnIndexOfIsReported).toInt() != 0,
          appVersionNumber = _stmt.getText(_columnIndexOfAppVersionNumber),
          numberInApp = _stmt.getLong(_columnIndexOfNumberInApp).toInt(),
          numberInVersion = _stmt.getLong(_columnIndexOfNumberInVersion).toInt()))
    }
    return _result
  }

  /**
   * Fills each list in the map with the events whose session_id equals its key.
   */
  private fun __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<EventEntity>>) {
    // With no keys, there is nothing to fetch.
    if (_map.isEmpty()) {
      return
    }
    // A map with more than 999 keys is split by recursiveFetchArrayMap, and each part is fetched
    // by a recursive call. No single query therefore binds more than 999 arguments.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Columns are read back by position below: 0 id, 1 session_id, 2 event_name, 3 timestamp_ms, 4
    // event_type, 5 is_reported.
    _stringBuilder.append("SELECT `id`,`session_id`,`event_name`,`timestamp_ms`,`event_type`,`is_reported` FROM `events` WHERE `session_id` IN (")
    appendPlaceholders(_stringBuilder, _map.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item: String in _map.keys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // If the statement lacks a session_id column, no row can be matched, so every list stays
      // empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "session_id")
      if (_itemKeyIndex == -1) {
        return
      }
      while (_stmt.step()) {
        // Rows whose session_id is not a key of the map are skipped.
        val _tmpRelation: MutableList<EventEntity> = _map.get(_stmt.getText(_itemKeyIndex)) ?: continue
        // event_type is stored as text and converted; a null result from the converter throws.
        val _tmpEventType = EventTypeConverter.toEventType(if (_stmt.isNull(4)) null else _stmt.getText(4))
            ?: error("Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL.")
        _tmpRelation.add(EventEntity(id = _stmt.getText(0), sessionId = _stmt.getText(1), eventName = _stmt.getText(2),
            timestampMs = _stmt.getLong(3), eventType = _tmpEventType, isReported = _stmt.getLong(5).toInt() != 0))
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets each key of the map to the version whose number equals it.
   */
  private fun __fetchRelationshipversionsAstoolsAmplySdkStorageDatabaseEntityVersionEntity(_connection: SQLiteConnection, _map: ArrayMap<String, VersionEntity?>) {
    if (_map.isEmpty()) {
      return
    }
    // Same chunking as the events fetch, so one query binds at most 999 version numbers.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, false) { _tmpMap ->
        __fetchRelationshipversionsAstoolsAmplySdkStorageDatabaseEntityVersionEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Version rows are read by position: 0 number, 1 start_timestamp_ms.
    _stringBuilder.append("SELECT `number`,`start_timestamp_ms` FROM `versions` WHERE `number` IN (")
    appendPlaceholders(_stringBuilder, _map.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item: String in _map.keys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      while (_stmt.step()) {
        val _tmpNumber: String = _stmt.getText(0)
        // Only requested keys are filled. A number without a row keeps null, which
        // getAllNotReportedFullSessions turns into an error.
        if (_map.containsKey(_tmpNumber)) {
          _map.put(_tmpNumber, VersionEntity(_tmpNumber, _stmt.getLong(1)))
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because the converters used here are called as objects directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
