/*
 * Binds a SessionEntity to an UPDATE OR ABORT on sessions, matching the row by id. Parameters 1–7
 * set the columns and parameter 8 is the WHERE key, so the id is written back unchanged. On a
 * constraint violation, the statement aborts and its changes are undone.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.entity.SessionEntity

class SessionUpdateAdapter : EntityDeleteOrUpdateAdapter<SessionEntity>() {
    override fun createQuery(): String = "UPDATE OR ABORT `sessions` SET `id` = ?,`start_timestamp_ms` = ?,`end_timestamp_ms` = ?,`is_reported` = ?,`app_version_number` = ?,`number_in_app` = ?,`number_in_version` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startTimestampMs)
        // A null end timestamp becomes SQL NULL, leaving the session open.
        val _tmpEndTimestampMs: Long? = entity.endTimestampMs
        if (_tmpEndTimestampMs == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, _tmpEndTimestampMs)
        }
        // The boolean is stored as 1 or 0.
        val _tmp: Int = if (entity.isReported) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.appVersionNumber)
        statement.bindLong(6, entity.numberInApp.toLong())
        statement.bindLong(7, entity.numberInVersion.toLong())
        // Index 8 is the WHERE id placeholder, the last one in the query.
        statement.bindText(8, entity.id)
    }
}
