/*
 * Supplies an unconfigured Room builder for AmplyDatabase stored as amply_database.db in the app's
 * database directory.
 */
package tools.amply.sdk.storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.DatabaseBuilderProvider

class PlatformDatabaseBuilderProvider(
    private val context: Context
) : DatabaseBuilderProvider {
    override fun provide(): RoomDatabase.Builder<AmplyDatabase> {
        // The application context avoids holding a shorter-lived component context.
        val appContext = context.applicationContext
        val dbFile = appContext.getDatabasePath("amply_database.db")
        // getAppDatabase adds the migrations, dispatcher and driver to this builder.
        return Room.databaseBuilder<AmplyDatabase>(
            context = appContext,
            name = dbFile.absolutePath
        )
    }
}
