/*
 * Defines the Room row for one recorded event. Each event belongs to a session, and deleting that
 * session also deletes its events.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index orders event_name, event_type, then timestamp_ms. It can therefore serve
 * queries that filter on name and type together with a timestamp range.
 */
@Entity(
    tableName = EventEntity.TABLE_NAME,
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = [SessionEntity.COLUMN_ID],
            childColumns = ["session_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("session_id"),
        Index("event_name"),
        Index("timestamp_ms"),
        Index(value = ["event_name", "event_type", "timestamp_ms"])
    ]
)
data class EventEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "session_id")
    val sessionId: String,

    @ColumnInfo(name = "event_name")
    val eventName: String,

    @ColumnInfo(name = "timestamp_ms")
    val timestampMs: Long,

    @ColumnInfo(name = "event_type")
    val eventType: LocalEventType,

    @ColumnInfo(name = "is_reported")
    val isReported: Boolean
) {
    companion object {
        const val TABLE_NAME = "events"
    }
}
