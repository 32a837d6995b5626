/*
 * Defines the Room database of sessions, events, event attributes, versions and custom properties,
 * and builds it from a platform builder. getAppDatabase takes a builder, such as the one
 * PlatformDatabaseBuilderProvider supplies, and registers the two stepwise migrations. It then
 * sets query dispatch to the IO dispatcher and uses the bundled SQLite driver. Each migration only
 * creates a table or index with IF NOT EXISTS, so running it against a schema that already has
 * that object does not fail.
 */
package tools.amply.sdk.storage.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.CustomPropertyValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * Version 3 must equal the end version of the last migration. If the version is raised without a
 * matching Migration, the destructive fallback in getAppDatabase applies.
 */
@Database(
    entities = [
        SessionEntity::class,
        EventEntity::class,
        EventAttributeEntity::class,
        VersionEntity::class,
        CustomPropertyEntity::class
    ],
    version = 3,
    exportSchema = true
)
@TypeConverters(
    EventTypeConverter::class,
    AttributeValueTypeConverter::class,
    CustomPropertyValueTypeConverter::class
)
/**
 * Links the class to Room's generated AmplyDatabaseConstructor, which creates the instance.
 */
@ConstructedBy(AmplyDatabaseConstructor::class)
abstract class AmplyDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    
    abstract fun eventDao(): EventDao

    abstract fun versionDao(): VersionDao

    abstract fun customPropertyDao(): CustomPropertyDao
}

/**
 * Room chains migrations, so a version 1 file runs MIGRATION_1_2 and then MIGRATION_2_3 when it is
 * opened.
 */
internal fun getAppDatabase(
    builder: RoomDatabase.Builder<AmplyDatabase>
): AmplyDatabase {
    return builder
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .fallbackToDestructiveMigration(dropAllTables = true)
        .setQueryCoroutineContext(Dispatchers.IO)
        .setDriver(BundledSQLiteDriver())
        .build()
}

/**
 * Column names and types must match CustomPropertyEntity, or Room's schema check fails after
 * migrating. There is one nullable column per value kind beside value_type.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            """
            CREATE TABLE IF NOT EXISTS custom_properties (
                property_key TEXT NOT NULL PRIMARY KEY,
                value_type TEXT NOT NULL,
                string_value TEXT,
                long_value INTEGER,
                double_value REAL,
                boolean_value INTEGER,
                datetime_value INTEGER,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The index name follows Room's index_<table>_<column> pattern, so the migrated schema
        // matches the one Room expects.
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_custom_properties_property_key ON custom_properties (property_key)"
        )
    }
}

/**
 * Column order matters: queries filtering on event_name, or on event_name plus event_type, and
 * ranging over timestamp_ms can use this index, but filters on event_type alone cannot.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS index_events_event_name_event_type_timestamp_ms ON events (event_name, event_type, timestamp_ms)"
        )
    }
}
