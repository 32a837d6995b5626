package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.room.Transaction
import androidx.room.Update
import tools.amply.sdk.storage.database.entity.EventAggregateRow
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.NamedEventAggregateRow

@Dao
interface EventDao {

    /**
     * Runs both inserts in one transaction, so a failing attribute insert rolls back the event row
     * too and no event is left without its attributes.
     */
    @Transaction
    suspend fun insertEventWithAttributes(event: EventEntity, attributes: List<EventAttributeEntity>) {
        // The event goes in first; with ABORT a duplicate id throws here and no attributes are
        // written.
        insert(event)
        // Each attribute is re-pointed at this event's id before insert, so any eventId the caller
        // set on the attributes is ignored.
        insertAttributes(attributes.map { it.copy(eventId = event.id) })
    }

    /**
     * Persist the [event] metadata. Aborts if an event with the same primary key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: EventEntity)

    /**
     * Bulk insert into the `event_attributes` table, replacing rows whose primary key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttributes(attributes: List<EventAttributeEntity>)

    /**
     * Fetch an event and its attributes by id, or `null` if it doesn't exist.
     */
    @Transaction
    @Query("SELECT * FROM events WHERE id = :eventId")
    suspend fun getEventWithAttributesById(eventId: String): EventWithAttributes?

    /**
     * All events with the given name, each paired with its attributes.
     */
    @Transaction
    @Query("SELECT * FROM events WHERE event_name = :eventName ORDER BY timestamp_ms DESC")
    suspend fun getEventsWithAttributesByName(eventName: String): List<EventWithAttributes>

    /**
     * All events in a session, chronologically, each paired with its attributes.
     */
    @Transaction
    @Query("SELECT * FROM events WHERE session_id = :sessionId ORDER BY timestamp_ms ASC")
    suspend fun getEventsWithAttributesBySessionId(sessionId: String): List<EventWithAttributes>

    /**
     * All unprocessed events with their attributes, in chronological order.
     */
    @Transaction
    @Query("SELECT * FROM events WHERE is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributes(): List<EventWithAttributes>

    /**
     * Unprocessed events in a single session, chronologically, each paired with its attributes.
     */
    @Transaction
    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributesInSession(sessionId: String): List<EventWithAttributes>

    /**
     * Mark the given events as processed (reported).
     */
    @Query("UPDATE events SET is_reported = 1 WHERE id IN (:eventIds)")
    suspend fun markEventsAsProcessed(eventIds: List<String>)

    /**
     * Deletes an event by its id.
     */
    @Query("DELETE FROM events WHERE id = :eventId")
    suspend fun deleteEventById(eventId: String)

    /**
     * An empty list matches no rows and deletes nothing.
     */
    @Query("DELETE FROM events WHERE id IN (:eventIds)")
    suspend fun deleteEventsByIds(eventIds: List<String>)

    /**
     * Strictly older: an event whose timestamp equals the cutoff is kept.
     */
    @Query("DELETE FROM events WHERE timestamp_ms < :timestampMs")
    suspend fun deleteEventsOlderThan(timestampMs: Long)

    /**
     * Find event IDs that have a specific string attribute value.
     */
    @Query("""
        SELECT DISTINCT e.id
        FROM events e
        JOIN event_attributes ea ON e.id = ea.event_id
        WHERE e.event_name = :eventName
          AND ea.attribute_key = :attributeKey
          AND ea.value_type = 'STRING'
          AND ea.string_value = :attributeValue
    """)
    /**
     * Only attributes stored with value type STRING can match; the same text stored under another
     * type is not found. DISTINCT returns each event once even if several of its attributes match.
     */
    suspend fun findEventIdsByStringAttribute(
        eventName: String,
        attributeKey: String,
        attributeValue: String
    ): List<String>

    /**
     * Returns bare event rows without attributes and in no guaranteed order, unlike the
     * chronological variants above.
     */
    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported=0")
    suspend fun notReportedEvents(sessionId: String): List<EventEntity>

    /**
     * Rows are matched by primary key; entities whose id is not in the table change nothing.
     */
    @Update
    suspend fun updateAll(list: List<EventEntity>)

    @Query("SELECT * FROM events WHERE id IN(:ids)")
    suspend fun getEvents(ids: List<String>): List<EventEntity>

    /**
     * Newest first; the limit caps how many rows come back.
     */
    @Query("SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT :limit")
    suspend fun getRecentEvents(limit: Int): List<EventEntity>

    @Query("SELECT count(*) FROM events WHERE event_name = :name")
    suspend fun getEventsCount(name: String): Int

    @Query("SELECT count(*) FROM events WHERE session_id = :sessionId AND event_name = :name")
    suspend fun getEventsCountInSession(name: String, sessionId: String): Int

    /**
     * The caller builds the SQL, which must return a single integer column for the count.
     */
    @RawQuery
    suspend fun countEvents(query: RoomRawQuery): Int

    /**
     * One row per distinct name and type pair, with its count and earliest and latest timestamps.
     */
    @Query("""
        SELECT event_name, event_type, COUNT(*) AS count,
               MIN(timestamp_ms) AS min_ts, MAX(timestamp_ms) AS max_ts
        FROM events
        GROUP BY event_name, event_type
    """)
    suspend fun getEventAggregates(): List<NamedEventAggregateRow>

    /**
     * Returns null when the raw query yields no row.
     */
    @RawQuery
    suspend fun aggregateEvents(query: RoomRawQuery): EventAggregateRow?
}
