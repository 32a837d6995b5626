/*
 * Room database implementation that creates, validates and opens a SQLite store of five tables
 * (sessions, events, event attributes, app versions and custom properties), and hands out one
 * shared DAO per entity group. Room calls createOpenDelegate to get callbacks that build the
 * schema on a fresh file, turn on foreign keys on every open, and compare the live schema against
 * the expected one. The tables form a cascade chain: versions own sessions, sessions own events,
 * and events own event attributes, so deleting a parent row removes its descendants. The
 * invalidation tracker and clearAllTables both work over the same five table names, and the DAOs
 * are built lazily against this instance.
 */
package tools.amply.sdk.storage.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.CustomPropertyDao_Impl
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.EventDao_Impl
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.SessionDao_Impl
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.dao.VersionDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AmplyDatabase_Impl : AmplyDatabase() {
  /**
   * Built on first call to sessionDao() and then reused; Kotlin's default lazy is synchronized, so
   * concurrent first callers still get the same instance. The other three DAO fields follow the
   * same pattern.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _versionDao: Lazy<VersionDao> = lazy {
    VersionDao_Impl(this)
  }

  private val _customPropertyDao: Lazy<CustomPropertyDao> = lazy {
    CustomPropertyDao_Impl(this)
  }

  /**
   * Room calls this once to get the lifecycle callbacks for the underlying file; none of the
   * callbacks keep state between calls.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version passed to Room. The first hash string must match
    // the one inserted into room_master_table in createAllTables, because Room compares the stored
    // value with this one when it opens an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "4708a35ec38fd599c77b367e7d4eb5ea", "d3ecb54cc199256a77dd02cd490b1337") {
      // Runs only when the file has no schema yet. Each statement uses IF NOT EXISTS, so a partial
      // earlier run does not make it fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Deleting a versions row cascades to every session whose app_version_number equals that
        // row's number. Updating a version number does not propagate to sessions, because ON
        // UPDATE is NO ACTION.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, `end_timestamp_ms` INTEGER, `is_reported` INTEGER NOT NULL, `app_version_number` TEXT NOT NULL, `number_in_app` INTEGER NOT NULL, `number_in_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`app_version_number`) REFERENCES `versions`(`number`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sessions_app_version_number` ON `sessions` (`app_version_number`)")
        // Events hang off sessions by session_id. For example, deleting session S removes every
        // event with session_id S, and through the next table, every attribute of those events.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `event_name` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `is_reported` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`session_id`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_session_id` ON `events` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_event_name` ON `events` (`event_name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_timestamp_ms` ON `events` (`timestamp_ms`)")
        // Composite index ordered name, type, time, so lookups that filter on event_name and
        // event_type and then range or sort on timestamp_ms can use a single index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_event_name_event_type_timestamp_ms` ON `events` (`event_name`, `event_type`, `timestamp_ms`)")
        // An attribute row stores its value in one of four nullable typed columns, next to a
        // value_type tag. Each of the following composite indices pairs attribute_key with one of
        // those value columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_attributes` (`id` TEXT NOT NULL, `event_id` TEXT NOT NULL, `attribute_key` TEXT NOT NULL, `value_type` TEXT NOT NULL, `string_value` TEXT, `long_value` INTEGER, `double_value` REAL, `boolean_value` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`event_id`) REFERENCES `events`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_event_id` ON `event_attributes` (`event_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key` ON `event_attributes` (`attribute_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_string_value` ON `event_attributes` (`attribute_key`, `string_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_long_value` ON `event_attributes` (`attribute_key`, `long_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_double_value` ON `event_attributes` (`attribute_key`, `double_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_boolean_value` ON `event_attributes` (`attribute_key`, `boolean_value`)")
        // Parent table of sessions, keyed by the version string. It must exist with a matching
        // number before a session can reference it while foreign keys are on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `versions` (`number` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, PRIMARY KEY(`number`))")
        // Same typed-value layout as event_attributes with an extra datetime_value column. One row
        // exists per property_key, because that column is the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_properties` (`property_key` TEXT NOT NULL, `value_type` TEXT NOT NULL, `string_value` TEXT, `long_value` INTEGER, `double_value` REAL, `boolean_value` INTEGER, `datetime_value` INTEGER, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`property_key`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_properties_property_key` ON `custom_properties` (`property_key`)")
        // Room's bookkeeping table. The hash written here is what a later open checks against the
        // delegate's identity hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4708a35ec38fd599c77b367e7d4eb5ea')")
      }

      // Drops only the five entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `event_attributes`")
        connection.execSQL("DROP TABLE IF EXISTS `versions`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_properties`")
      }

      // No extra work is needed after a fresh create, because createAllTables already built
      // everything.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so observers of the five tables are notified
        // of writes.
        internalInitInvalidationTracker(connection)
      }

      // Room's helper that removes full-text-search sync triggers before migrations run. This
      // schema declares no shadow tables, as createInvalidationTracker shows.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn, reads the actual one from the open
      // connection, and returns a failure describing the first table that differs. Tables after a
      // mismatch are not checked, so the order here decides which error is reported.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Arguments are name, SQL type, not-null flag, primary key position, default and origin. A
        // position of 1 marks the first primary key column, and 0 marks a column outside the key.
        _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("end_timestamp_ms", TableInfo.Column("end_timestamp_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("app_version_number", TableInfo.Column("app_version_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("number_in_app", TableInfo.Column("number_in_app", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("number_in_version", TableInfo.Column("number_in_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. They must match the FOREIGN KEY clause in
        // createAllTables exactly, or validation fails.
        _foreignKeysSessions.add(TableInfo.ForeignKey("versions", "CASCADE", "NO ACTION", listOf("app_version_number"), listOf("number")))
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessions.add(TableInfo.Index("index_sessions_app_version_number", false, listOf("app_version_number"), listOf("ASC")))
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        // TableInfo equality covers the columns, foreign keys and indices. Any difference between
        // the CREATE statements and these expectations, such as an added index, makes the open
        // fail here.
        if (!_infoSessions.equals(_existingSessions)) {
          // The message names the table and its entity class, then prints the expected and found
          // schemas one after another to help diagnose the mismatch.
          return ValidationResult(false, """
              |sessions(tools.amply.sdk.storage.database.entity.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        // Each of the four indices listed below must also exist in the file under the same name
        // and with the same column order.
        val _columnsEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEvents.add(TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", listOf("session_id"), listOf("id")))
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEvents.add(TableInfo.Index("index_events_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_event_name", false, listOf("event_name"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_timestamp_ms", false, listOf("timestamp_ms"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_event_name_event_type_timestamp_ms", false, listOf("event_name", "event_type", "timestamp_ms"), listOf("ASC", "ASC", "ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return ValidationResult(false, """
              |events(tools.amply.sdk.storage.database.entity.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        // The value columns are declared nullable here, matching the nullable typed columns in the
        // CREATE TABLE statement.
        val _columnsEventAttributes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEventAttributes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("event_id", TableInfo.Column("event_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("attribute_key", TableInfo.Column("attribute_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("value_type", TableInfo.Column("value_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("string_value", TableInfo.Column("string_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("long_value", TableInfo.Column("long_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("double_value", TableInfo.Column("double_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("boolean_value", TableInfo.Column("boolean_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEventAttributes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEventAttributes.add(TableInfo.ForeignKey("events", "CASCADE", "NO ACTION", listOf("event_id"), listOf("id")))
        val _indicesEventAttributes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_event_id", false, listOf("event_id"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key", false, listOf("attribute_key"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_string_value", false, listOf("attribute_key", "string_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_long_value", false, listOf("attribute_key", "long_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_double_value", false, listOf("attribute_key", "double_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_boolean_value", false, listOf("attribute_key", "boolean_value"), listOf("ASC", "ASC")))
        val _infoEventAttributes: TableInfo = TableInfo("event_attributes", _columnsEventAttributes, _foreignKeysEventAttributes, _indicesEventAttributes)
        val _existingEventAttributes: TableInfo = read(connection, "event_attributes")
        if (!_infoEventAttributes.equals(_existingEventAttributes)) {
          return ValidationResult(false, """
              |event_attributes(tools.amply.sdk.storage.database.entity.EventAttributeEntity).
              | Expected:
              |""".trimMargin() + _infoEventAttributes + """
              |
              | Found:
              |""".trimMargin() + _existingEventAttributes)
        }
        // This table has no foreign keys or indices beyond its primary key, so both sets stay
        // empty and an extra index in the file would cause a mismatch.
        val _columnsVersions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVersions.put("number", TableInfo.Column("number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVersions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVersions: TableInfo = TableInfo("versions", _columnsVersions, _foreignKeysVersions, _indicesVersions)
        val _existingVersions: TableInfo = read(connection, "versions")
        if (!_infoVersions.equals(_existingVersions)) {
          return ValidationResult(false, """
              |versions(tools.amply.sdk.storage.database.entity.VersionEntity).
              | Expected:
              |""".trimMargin() + _infoVersions + """
              |
              | Found:
              |""".trimMargin() + _existingVersions)
        }
        // The datetime_value column is stored as INTEGER, like the other timestamp columns in this
        // schema.
        val _columnsCustomProperties: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCustomProperties.put("property_key", TableInfo.Column("property_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("value_type", TableInfo.Column("value_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("string_value", TableInfo.Column("string_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("long_value", TableInfo.Column("long_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("double_value", TableInfo.Column("double_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("boolean_value", TableInfo.Column("boolean_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("datetime_value", TableInfo.Column("datetime_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomProperties: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomProperties: MutableSet<TableInfo.Index> = mutableSetOf()
        // The second argument marks the index as unique. It must match the CREATE UNIQUE INDEX
        // statement in createAllTables.
        _indicesCustomProperties.add(TableInfo.Index("index_custom_properties_property_key", true, listOf("property_key"), listOf("ASC")))
        val _infoCustomProperties: TableInfo = TableInfo("custom_properties", _columnsCustomProperties, _foreignKeysCustomProperties, _indicesCustomProperties)
        val _existingCustomProperties: TableInfo = read(connection, "custom_properties")
        if (!_infoCustomProperties.equals(_existingCustomProperties)) {
          return ValidationResult(false, """
              |custom_properties(tools.amply.sdk.storage.database.entity.CustomPropertyEntity).
              | Expected:
              |""".trimMargin() + _infoCustomProperties + """
              |
              | Found:
              |""".trimMargin() + _existingCustomProperties)
        }
        // Reached only when all five tables match, so the open can proceed.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no FTS shadow tables and no views. Only the five
   * base tables are watched.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "events", "event_attributes", "versions", "custom_properties")
  }

  /**
   * Deletes the rows in all five tables while keeping the schema. The true flag tells Room that
   * these tables carry foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(true, "sessions", "events", "event_attributes", "versions", "custom_properties")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check that the required converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EventDao::class, EventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VersionDao::class, VersionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomPropertyDao::class, CustomPropertyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because this database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list because no auto-migrations are generated for this schema.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built DAO held in the matching field.
   */
  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun versionDao(): VersionDao = _versionDao.value

  public override fun customPropertyDao(): CustomPropertyDao = _customPropertyDao.value
}
