package tools.amply.sdk.storage.database

import androidx.room.RoomDatabase

/**
 * Factory for the [RoomDatabase.Builder] used to open the SDK database.
 */
interface DatabaseBuilderProvider {
    /**
     * Returns a builder rather than an open database, so the caller decides when and how the
     * database is built.
     */
    fun provide(): RoomDatabase.Builder<AmplyDatabase>
}
