@file:JvmName("AmplyDatabaseKt")

package tools.amply.sdk.storage.database

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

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

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // Columns and nullability must match CustomPropertyEntity, or Room's schema check fails
        // after migrating.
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
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_custom_properties_property_key ON custom_properties (property_key)"
        )
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        // Speeds up lookups of events by name and type ordered by time; the columns must match the
        // index declared on EventEntity.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS index_events_event_name_event_type_timestamp_ms ON events (event_name, event_type, timestamp_ms)"
        )
    }
}
