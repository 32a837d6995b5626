/*
 * Room row for an app version, keyed by its number string. Sessions refer to it through their
 * app_version_number column.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "versions")
class VersionEntity(
    @PrimaryKey
    @ColumnInfo(name = "number")
    val number: String,

    @ColumnInfo(name = "start_timestamp_ms")
    val startTimestampMs: Long
)
