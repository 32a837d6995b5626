/*
 * Binds one EventEntity into an UPDATE OR ABORT on events that rewrites every column of the row
 * matched by id. bind fills the six SET placeholders in column order, using EventTypeConverter for
 * the type and 1 or 0 for isReported, then fills the WHERE placeholder.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventEntity

internal class EventEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<EventEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `events` SET `id` = ?,`session_id` = ?,`event_name` = ?,`timestamp_ms` = ?,`event_type` = ?,`is_reported` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.timestampMs)
        val _tmpEventType: String? = EventTypeConverter.fromEventType(entity.eventType)
        if (_tmpEventType == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpEventType)
        }
        val _tmp: Int = if (entity.isReported) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The seventh placeholder is the WHERE key. It takes the same id as index 1, so the update
        // rewrites the row in place and never changes its id.
        statement.bindText(7, entity.id)
    }
}
