/*
 * Binds a SessionEntity to an INSERT OR REPLACE into sessions, so a row conflicting on a unique
 * constraint is replaced. The bind indexes 1–7 follow the column order in the query text.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.entity.SessionEntity

class SessionInsertAdapter : EntityInsertAdapter<SessionEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `sessions` (`id`,`start_timestamp_ms`,`end_timestamp_ms`,`is_reported`,`app_version_number`,`number_in_app`,`number_in_version`) VALUES (?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startTimestampMs)
        // A null end timestamp is stored as SQL NULL, which SessionDao treats as an active
        // session.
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
        // Int counters are widened to Long for binding.
        statement.bindLong(6, entity.numberInApp.toLong())
        statement.bindLong(7, entity.numberInVersion.toLong())
    }
}
