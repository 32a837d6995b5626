/*
 * Defines the Room row for a session. A session is owned by an app version and is the parent of
 * events, so deleting a version cascades to its sessions and then to their events.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * app_version_number is indexed because it is the foreign key's child column. Without the index,
 * deleting a version or loading its sessions would scan the whole table.
 */
@Entity(
    tableName = SessionEntity.TABLE_NAME,
    foreignKeys = [
        ForeignKey(
            entity = VersionEntity::class,
            parentColumns = ["number"],
            childColumns = [SessionEntity.COLUMN_APP_VERSION_NUMBER],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(SessionEntity.COLUMN_APP_VERSION_NUMBER)]
)
data class SessionEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_ID)
    val id: String,

    @ColumnInfo(name = COLUMN_START_TIMESTAMP_MS)
    val startTimestampMs: Long,

    @ColumnInfo(name = COLUMN_END_TIMESTAMP_MS)
    val endTimestampMs: Long?,

    @ColumnInfo(name = COLUMN_IS_REPORTED)
    val isReported: Boolean,

    @ColumnInfo(name = COLUMN_APP_VERSION_NUMBER)
    val appVersionNumber: String,

    @ColumnInfo(name = "number_in_app")
    val numberInApp: Int,

    @ColumnInfo(name = "number_in_version")
    val numberInVersion: Int
) {
    companion object {
        const val TABLE_NAME = "sessions"
        /**
         * EventEntity's foreign key and FullVersionEntity's relation reference these constants, so
         * a rename here reaches them too.
         */
        const val COLUMN_ID = "id"
        const val COLUMN_START_TIMESTAMP_MS = "start_timestamp_ms"
        const val COLUMN_END_TIMESTAMP_MS = "end_timestamp_ms"
        const val COLUMN_IS_REPORTED = "is_reported"
        const val COLUMN_APP_VERSION_NUMBER = "app_version_number"
        const val COLUMN_USER_ID = "user_id"
    }
}
