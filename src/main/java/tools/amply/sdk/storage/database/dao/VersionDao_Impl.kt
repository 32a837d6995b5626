/*
 * Implements the version queries on Room's connection API, running each query's SQL inside
 * performSuspending and reading rows by column index into entities. The two full-version reads
 * pass over one statement twice. The first pass records every version number as a key with an
 * empty list, and the session helper fills those lists with one IN query per chunk of keys. The
 * second pass runs after reset and builds each FullVersionEntity from its row and its list.
 * Inserts go through one adapter built at construction, and its INSERT OR REPLACE overwrites a row
 * on a key conflict.
 */
package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.entity.FullVersionEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class VersionDao_Impl(
  __db: RoomDatabase,
) : VersionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVersionEntity: EntityInsertAdapter<VersionEntity>
  init {
    this.__db = __db
    // The adapter is built once in init and reused by every insert call.
    this.__insertAdapterOfVersionEntity = object : EntityInsertAdapter<VersionEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `versions` (`number`,`start_timestamp_ms`) VALUES (?,?)"

      // Placeholder 1 takes number and placeholder 2 takes startTimestampMs, matching the column
      // order in the INSERT text.
      protected override fun bind(statement: SQLiteStatement, entity: VersionEntity) {
        statement.bindText(1, entity.number)
        statement.bindLong(2, entity.startTimestampMs)
      }
    }
  }

  /**
   * The flags are read-only false and in-transaction true, so the write runs on a writable
   * connection inside a transaction.
   */
  public override suspend fun insert(versionEntity: VersionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVersionEntity.insert(_connection, versionEntity)
  }

  public override suspend fun getFullVersions(): List<FullVersionEntity> {
    val _sql: String = "SELECT * FROM versions"
    // Read-only and inside a transaction, so the versions query and the sessions query run in the
    // same transaction.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * is resolved by name, and a missing column throws here before any row is read.
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfStartTimestampMs: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_ms")
        // Keyed by version number, each list is handed to the session helper, which fills it in
        // place.
        val _collectionSessions: ArrayMap<String, MutableList<SessionEntity>> = ArrayMap<String, MutableList<SessionEntity>>()
        // The first pass reads only the key column, so every version gets a list before any
        // session is fetched.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfNumber)
          // A number seen twice keeps its first list, so both rows end up sharing one collection.
          if (!_collectionSessions.containsKey(_tmpKey)) {
            _collectionSessions.put(_tmpKey, mutableListOf())
          }
        }
        // Rewinds the statement so the second pass rereads the same rows; without it, step would
        // return false at once and the result would be empty.
        _stmt.reset()
        // Runs before the entity-building loop, so every list is already complete when it is
        // attached.
        __fetchRelationshipsessionsAstoolsAmplySdkStorageDatabaseEntitySessionEntity(_connection, _collectionSessions)
        val _result: MutableList<FullVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FullVersionEntity
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpStartTimestampMs: Long
          _tmpStartTimestampMs = _stmt.getLong(_columnIndexOfStartTimestampMs)
          val _tmpVersion: VersionEntity
          _tmpVersion = VersionEntity(_tmpNumber,_tmpStartTimestampMs)
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfNumber)
          val _tmpSessionsCollection: MutableList<SessionEntity>
          // getValue throws for an absent key, but the first pass added every key, and a version
          // with no sessions gets an empty list.
          _tmpSessionsCollection = _collectionSessions.getValue(_tmpKey_1)
          _item = FullVersionEntity(_tmpVersion,_tmpSessionsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFullVersion(number: String): FullVersionEntity {
    val _sql: String = "SELECT * FROM versions WHERE number=?"
    // This read also runs read-only inside a transaction, like the list version, so the lookup and
    // the session fetch share one transaction.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bound number restricts both passes to matching rows, so the session fetch receives
        // at most the keys of those rows.
        _stmt.bindText(_argIndex, number)
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfStartTimestampMs: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_ms")
        val _collectionSessions: ArrayMap<String, MutableList<SessionEntity>> = ArrayMap<String, MutableList<SessionEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfNumber)
          if (!_collectionSessions.containsKey(_tmpKey)) {
            _collectionSessions.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        __fetchRelationshipsessionsAstoolsAmplySdkStorageDatabaseEntitySessionEntity(_connection, _collectionSessions)
        val _result: FullVersionEntity
        // Only the first matching row is used, and any further rows are ignored.
        if (_stmt.step()) {
          val _tmpVersion: VersionEntity
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpStartTimestampMs: Long
          _tmpStartTimestampMs = _stmt.getLong(_columnIndexOfStartTimestampMs)
          _tmpVersion = VersionEntity(_tmpNumber,_tmpStartTimestampMs)
          val _tmpSessionsCollection: MutableList<SessionEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfNumber)
          _tmpSessionsCollection = _collectionSessions.getValue(_tmpKey_1)
          _result = FullVersionEntity(_tmpVersion,_tmpSessionsCollection)
        } else {
          // Throws IllegalStateException when no version has this number, unlike getVersion, which
          // returns null.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <tools.amply.sdk.storage.database.entity.FullVersionEntity>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getVersion(number: String): VersionEntity? {
    val _sql: String = "SELECT * FROM versions WHERE number=?"
    // No transaction is requested because only one query runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, number)
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfStartTimestampMs: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_ms")
        val _result: VersionEntity?
        if (_stmt.step()) {
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpStartTimestampMs: Long
          _tmpStartTimestampMs = _stmt.getLong(_columnIndexOfStartTimestampMs)
          _result = VersionEntity(_tmpNumber,_tmpStartTimestampMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun firstVersion(): VersionEntity? {
    val _sql: String = "SELECT MIN(start_timestamp_ms) as start_timestamp_ms, number FROM versions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The indices are fixed by the SELECT order, with the MIN alias first and number second.
        // In SQLite, a bare column next to MIN comes from the row holding the minimum, so rows
        // ("1.0", 100) and ("2.0", 50) give ("2.0", 50).
        val _startTimestampMsIndex: Int = 0
        val _numberIndex: Int = 1
        val _result: VersionEntity?
        // The aggregate returns one row of NULLs when the table is empty, which means no version.
        if (_stmt.step() && !_stmt.isNull(_numberIndex)) {
          val _tmpStartTimestampMs: Long
          _tmpStartTimestampMs = _stmt.getLong(_startTimestampMsIndex)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_numberIndex)
          _result = VersionEntity(_tmpNumber,_tmpStartTimestampMs)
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
   * Adds to each list in _map the sessions whose app_version_number equals that list's key. Keys
   * with no matching sessions keep their empty lists.
   */
  private fun __fetchRelationshipsessionsAstoolsAmplySdkStorageDatabaseEntitySessionEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<SessionEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // An empty key set means there are no versions, so no query is run.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Above 999 keys, recursiveFetchArrayMap splits the map into smaller maps and recurses on each
    // one, which keeps every IN clause within 999 bound parameters.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipsessionsAstoolsAmplySdkStorageDatabaseEntitySessionEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`start_timestamp_ms`,`end_timestamp_ms`,`is_reported`,`app_version_number`,`number_in_app`,`number_in_version` FROM `sessions` WHERE `app_version_number` IN (")
    val _inputSize: Int = __mapKeySet.size
    // Writes one comma-separated "?" per key, so three keys give "?,?,?".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound from index 1 in key-set iteration order, one per placeholder.
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 when the column is absent. The early return still closes the
      // statement in finally and leaves every list unfilled.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "app_version_number")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed indices follow the explicit column list in the SELECT above, not SELECT *.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfStartTimestampMs: Int = 1
      val _columnIndexOfEndTimestampMs: Int = 2
      val _columnIndexOfIsReported: Int = 3
      val _columnIndexOfAppVersionNumber: Int = 4
      val _columnIndexOfNumberInApp: Int = 5
      val _columnIndexOfNumberInVersion: Int = 6
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A row whose key has no list in the map is skipped.
        val _tmpRelation: MutableList<SessionEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: SessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartTimestampMs: Long
          _tmpStartTimestampMs = _stmt.getLong(_columnIndexOfStartTimestampMs)
          val _tmpEndTimestampMs: Long?
          if (_stmt.isNull(_columnIndexOfEndTimestampMs)) {
            _tmpEndTimestampMs = null
          } else {
            _tmpEndTimestampMs = _stmt.getLong(_columnIndexOfEndTimestampMs)
          }
          val _tmp: Int
          // is_reported is stored as an integer, and any nonzero value maps to true, so 1 gives
          // true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsReported).toInt()
          val _tmpIsReported: Boolean
          _tmpIsReported = _tmp != 0
          val _tmpAppVersionNumber: String
          _tmpAppVersionNumber = _stmt.getText(_columnIndexOfAppVersionNumber)
          val _tmpNumberInApp: Int
          // toInt keeps only the low 32 bits of the stored 64-bit value.
          _tmpNumberInApp = _stmt.getLong(_columnIndexOfNumberInApp).toInt()
          val _tmpNumberInVersion: Int
          _tmpNumberInVersion = _stmt.getLong(_columnIndexOfNumberInVersion).toInt()
          _item_1 =
              SessionEntity(_tmpId,_tmpStartTimestampMs,_tmpEndTimestampMs,_tmpIsReported,_tmpAppVersionNumber,_tmpNumberInApp,_tmpNumberInVersion)
          // The session is appended to the list held in the caller's map, so the entities built
          // later see it.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because these queries map only text, integer and boolean columns
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
