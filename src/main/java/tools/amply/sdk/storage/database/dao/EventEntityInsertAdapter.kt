/*
 * Binds one EventEntity into an INSERT OR ABORT on the events table, so inserting an id that
 * already exists fails instead of overwriting the row. createQuery gives six placeholders, and
 * bind fills them in column order, converting the event type through EventTypeConverter.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventEntity

internal class EventEntityInsertAdapter : EntityInsertAdapter<EventEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `events` (`id`,`session_id`,`event_name`,`timestamp_ms`,`event_type`,`is_reported`) VALUES (?,?,?,?,?,?)"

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
        // isReported is stored as 1 or 0 because SQLite has no boolean column type.
        val _tmp: Int = if (entity.isReported) 1 else 0
        statement.bindLong(6, _tmp.toLong())
    }
}
