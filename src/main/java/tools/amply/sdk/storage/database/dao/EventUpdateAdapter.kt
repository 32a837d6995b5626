/*
 * Binds an EventEntity to a positional UPDATE on the events table, matching the row by id.
 * Parameters 1–6 set the columns, and parameter 7 is the WHERE key, so the id is bound twice and
 * stays unchanged.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventEntity

class EventUpdateAdapter : EntityDeleteOrUpdateAdapter<EventEntity>() {
    override fun createQuery(): String = "UPDATE OR ABORT `events` SET `id` = ?,`session_id` = ?,`event_name` = ?,`timestamp_ms` = ?,`event_type` = ?,`is_reported` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.timestampMs)
        // The event type goes through EventTypeConverter; a null result is stored as SQL NULL.
        val _tmp: String? = EventTypeConverter.fromEventType(entity.eventType)
        if (_tmp == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmp)
        }
        // The boolean is stored as the integer 1 or 0.
        val _tmp_1: Int = if (entity.isReported) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindText(7, entity.id)
    }
}
