/*
 * Room data access for the sessions table, plus batched updates of events belonging to sessions.
 * Latest and active lookups order by start_timestamp_ms and take one row; a session counts as
 * active while its end_timestamp_ms is NULL. updateFullSession groups the session and event
 * updates into one transaction.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

@Dao
interface SessionDao {

    /**
     * A conflicting row is replaced instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: SessionEntity)

    @Update
    suspend fun update(session: SessionEntity)

    @Update
    suspend fun updateAll(sessions: List<SessionEntity>)

    @Query("SELECT * FROM sessions WHERE id = :sessionId")
    suspend fun getSessionById(sessionId: String): SessionEntity?

    @Query("SELECT * FROM sessions ORDER BY start_timestamp_ms DESC LIMIT 1")
    suspend fun getLatestSession(): SessionEntity?

    @Query("SELECT * FROM sessions WHERE end_timestamp_ms IS NULL ORDER BY start_timestamp_ms DESC LIMIT 1")
    suspend fun getCurrentActiveSession(): SessionEntity?

    @Query("DELETE FROM sessions WHERE id = :sessionId")
    suspend fun deleteSessionById(sessionId: String)

    /**
     * Counts every session row; sessionsCountInVersion narrows the count to one
     * app_version_number.
     */
    @Query("SELECT COUNT(id) FROM sessions")
    suspend fun getSessionCount(): Int

    @Query("SELECT COUNT(id) FROM sessions WHERE app_version_number=:versionNumber")
    suspend fun sessionsCountInVersion(versionNumber: String): Int

    /**
     * Sessions with NULL end_timestamp_ms are never returned, because comparing NULL with < is not
     * true.
     */
    @Query("SELECT * FROM sessions WHERE end_timestamp_ms < :timestampMs")
    suspend fun getEndedSessionsOlderThan(timestampMs: Long): List<SessionEntity>

    @Query("DELETE FROM sessions WHERE id IN (:sessionIds)")
    suspend fun deleteSessionsByIds(sessionIds: List<String>)

    /**
     * Returns only sessions whose is_reported column is 0.
     */
    @Transaction
    @Query("SELECT * FROM sessions WHERE is_reported=0")
    suspend fun getAllNotReportedFullSessions(): List<VersionedFullSessionEntity>

    @Update
    suspend fun updateEvents(events: List<EventEntity>)

    /**
     * The sessions are updated first, then each inner event list in order. If any update throws,
     * the transaction rolls back every change made in this call.
     */
    @Transaction
    suspend fun updateFullSession(sessions: List<SessionEntity>, events: List<List<EventEntity>>) {
        updateAll(sessions)
        events.forEach { updateEvents(it) }
    }
}
