/*
 * Stores sessions, their events with typed attributes, app versions and custom properties through
 * the DAOs of AmplyDatabase, and keeps the active session id in memory. startSession records the
 * version once, inserts a numbered session row and then publishes its id. saveEvent and the
 * session-scoped counts read that id. submitSessionStopping marks the session and its unprocessed
 * events as reported and then clears the id. Filtered counts and aggregates run raw queries built
 * by EventQueryBuilder, while custom properties are mapped to one typed value column per supported
 * Kotlin type.
 */
package tools.amply.sdk.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlin.uuid.Uuid
import tools.amply.sdk.core.DateTimeValue
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.converter.toDomain
import tools.amply.sdk.storage.database.converter.toLocal
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.EventQueryBuilder
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Also serves as the CustomPropertyStorage, so event, session and custom property data all go
 * through the same database instance.
 */
internal class SessionStorage(private val database: AmplyDatabase) : CustomPropertyStorage {
    private val sessionDao = database.sessionDao()
    private val eventDao = database.eventDao()
    private val versionDao = database.versionDao()
    private val customPropertyDao = database.customPropertyDao()

    /**
     * Serialises the two writes of currentSessionId in startSession and submitSessionStopping;
     * reads are not locked and rely on the field being volatile to see the latest write.
     */
    private val sessionIdMutex = Mutex()
    @Volatile
    var currentSessionId: String? = null
        private set

    suspend fun getFirstVersion(): VersionEntity? = versionDao.firstVersion()

    /**
     * Returns null when no session is active, without querying the database.
     */
    suspend fun getCurrentSession(): SessionEntity? {
        val sessionId = currentSessionId ?: return null

        return sessionDao.getSessionById(sessionId)
    }

    suspend fun getSessionsCount(): Int {
        return sessionDao.getSessionCount()
    }

    suspend fun getSessionsInVersionCount(): Int {
        // Counts sessions stored under the literal version "1.0.0", the same value startSession
        // writes into each session row.
        return sessionDao.sessionsCountInVersion("1.0.0")
    }

    suspend fun getNotReportedSessions(): List<VersionedFullSessionEntity> {
        return sessionDao.getAllNotReportedFullSessions()
    }

    /**
     * Without an active session this returns an empty list rather than querying with a null id.
     */
    suspend fun getNotReportedEventsInSession(): List<EventWithAttributes> {
        val sessionId = currentSessionId ?: return emptyList()

        return getNotReportedEventsInSession(sessionId)
    }

    suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes> {
        return eventDao.getUnprocessedEventsWithAttributesInSession(sessionId)
    }

    /**
     * The non-null assertion throws NullPointerException when no "1.0.0" version row exists, which
     * is the case until startSession has run at least once.
     */
    suspend fun getCurrentAppVersionLaunchTimestamp(): Long {
        val currentAppVersion = "1.0.0"
        val version = versionDao.getVersion(currentAppVersion)!!
        return version.startTimestampMs
    }

    suspend fun getNotReportedEvents(): List<EventWithAttributes> {
        return eventDao.getUnprocessedEventsWithAttributes()
    }

    /**
     * Begins a new session under a fresh random UUID. The id it replaces is overwritten without
     * being stopped, so that session stays unreported until stopAllNotReportedSessions runs.
     */
    suspend fun startSession() {
        val sessionId = Uuid.random().toString()
        val currentMillis = Clock.System.now().toEpochMilliseconds()
        val appVersion = "1.0.0"

        // The version row is inserted only when missing, so its startTimestampMs keeps the time of
        // the first session under that version.
        val existingVersion = versionDao.getVersion(appVersion)
        if (existingVersion == null) {
            versionDao.insert(
                VersionEntity(
                    number = appVersion,
                    startTimestampMs = currentMillis
                )
            )
        }

        // Both counts are read before the new row is inserted, so adding one gives the new
        // session's ordinal; with 4 stored sessions, 2 of them in this version, the new row gets
        // numberInApp 5 and numberInVersion 3.
        val sessionsCount = getSessionsCount() + 1
        val sessionsCountInVersion = getSessionsInVersionCount() + 1

        val session = SessionEntity(
            id = sessionId,
            startTimestampMs = currentMillis,
            endTimestampMs = null,
            isReported = false,
            appVersionNumber = appVersion,
            numberInApp = sessionsCount,
            numberInVersion = sessionsCountInVersion
        )

        // The row is inserted before the id is published, so any caller that sees currentSessionId
        // can already find its session row.
        sessionDao.insert(session)
        sessionIdMutex.withLock {
            currentSessionId = sessionId
        }
    }

    suspend fun stopSession() {
        stopSession(currentSessionId)
    }

    /**
     * A null id or an id with no stored row makes this a no-op. Only endTimestampMs is set:
     * isReported and currentSessionId stay unchanged.
     */
    suspend fun stopSession(sessionId: String?) {
        if (sessionId == null) return

        val existingSession = sessionDao.getSessionById(sessionId) ?: return
        val currentMillis = Clock.System.now().toEpochMilliseconds()
        val updatedSession = existingSession.copy(endTimestampMs = currentMillis)
        sessionDao.update(updatedSession)
    }

    suspend fun submitSessionStopping() {
        submitSessionStopping(currentSessionId)
    }

    /**
     * A null or unknown id is ignored. Otherwise the session is flagged reported, then its
     * unprocessed events are marked processed.
     */
    suspend fun submitSessionStopping(sessionId: String?) {
        if (sessionId == null) return
        val existingSession = sessionDao.getSessionById(sessionId) ?: return
        val updatedSession = existingSession.copy(isReported = true)
        sessionDao.update(updatedSession)

        val notSubmittedEventsInSession = getNotReportedEventsInSession(sessionId)
        val notSubmittedEventsIds = notSubmittedEventsInSession.map { it.event.id }
        submitNotReportedEvents(notSubmittedEventsIds)

        // The id is cleared only if it still names this session, so a session started in the
        // meantime keeps its id.
        sessionIdMutex.withLock {
            if (currentSessionId == sessionId) {
                currentSessionId = null
            }
        }
    }

    /**
     * Limited to the current session; with no active session the list is empty and no DAO call is
     * made.
     */
    suspend fun submitNotReportedEvents() {
        val notSubmittedEvents = getNotReportedEventsInSession()
        val notSubmittedEventsIds = notSubmittedEvents.map { it.event.id }
        submitNotReportedEvents(notSubmittedEventsIds)
    }

    suspend fun submitNotReportedEvents(ids: List<String>) {
        // An empty id list skips the DAO call entirely.
        if (ids.isNotEmpty()) {
            eventDao.markEventsAsProcessed(ids)
        }
    }

    /**
     * Closes every unreported session except the active one, so an in-use session is not marked
     * reported. End timestamps are not set here.
     */
    suspend fun stopAllNotReportedSessions() {
        val notSubmittedSessions = getNotReportedSessions()
            .filter { it.session.id != currentSessionId }

        // The two lists are index-aligned: element i of stoppedSessionsEvents holds the events of
        // element i of stoppedSessions, which updateFullSession receives in one call.
        val stoppedSessions = notSubmittedSessions.map { it.session.copy(isReported = true) }
        val stoppedSessionsEvents = notSubmittedSessions.map { s ->
            s.events.map { it.copy(isReported = true) }
        }

        sessionDao.updateFullSession(stoppedSessions, stoppedSessionsEvents)
    }

    suspend fun getEventsCount(name: String): Int = eventDao.getEventsCount(name)

    suspend fun getRecentEvents(limit: Int): List<EventEntity> =
        eventDao.getRecentEvents(limit)

    // region Capability: Events

    suspend fun getEventsCount(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): Int {
        // No session filter is passed, so this counts matching events across all sessions.
        val query = EventQueryBuilder.buildEventCountQuery(name, attributes, operators)
        return eventDao.countEvents(query)
    }

    suspend fun getEventsCountInSession(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): Int {
        // Same query as above, with the current session id passed as an extra filter.
        val query = EventQueryBuilder.buildEventCountQuery(name, attributes, operators, currentSessionId)
        return eventDao.countEvents(query)
    }

    suspend fun getEventsCount(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): Int {
        // Unlike the untyped count, the typed builder's result must be converted with
        // toRoomRawQuery before the DAO can run it.
        val query = EventQueryBuilder.buildTypedEventCountQuery(name, eventType.toLocal(), attributes, operators)
        return eventDao.countEvents(query.toRoomRawQuery())
    }

    suspend fun getEventsCountInSession(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): Int {
        val query = EventQueryBuilder.buildTypedEventCountQuery(
            name, eventType.toLocal(), attributes, operators, currentSessionId
        )
        return eventDao.countEvents(query.toRoomRawQuery())
    }

    /**
     * Each DAO row becomes one named aggregate: the minimum timestamp becomes firstTs and the
     * maximum becomes lastTs.
     */
    suspend fun getEventAggregates(): List<NamedEventAggregate> = eventDao.getEventAggregates().map {
        NamedEventAggregate(
            name = it.eventName,
            type = it.eventType.toDomain(),
            aggregate = EventAggregate(count = it.count, firstTs = it.minTs, lastTs = it.maxTs)
        )
    }

    suspend fun getFilteredEventAggregate(
        name: String,
        eventType: EventType,
        params: List<EventParamFilter>
    ): EventAggregate {
        val query = EventQueryBuilder.buildFilteredEventAggregateQuery(name, eventType.toLocal(), params)
        // When the DAO returns no row, the shared EventAggregate.EMPTY is returned instead of a
        // zero-filled new instance.
        val row = eventDao.aggregateEvents(query.toRoomRawQuery()) ?: return EventAggregate.EMPTY
        return EventAggregate(count = row.count, firstTs = row.minTs, lastTs = row.maxTs)
    }

    suspend fun getEventsCountInSession(name: String): Int {
        // Returns 0 without querying when no session is active.
        val sessionId = currentSessionId ?: return 0
        return eventDao.getEventsCountInSession(name, sessionId)
    }

    /**
     * Throws NoActiveSessionException when no session is active. The stored timestamp comes from
     * the event, not from the clock.
     */
    suspend fun saveEvent(event: EventInterface): EventEntity {
        val eventId = Uuid.random().toString()
        val sessionId = currentSessionId ?: throw NoActiveSessionException()

        val localEvent = EventEntity(
            id = eventId,
            sessionId = sessionId,
            eventName = event.name,
            eventType = event.type.toLocal(),
            timestampMs = event.timestamp,
            isReported = false
        )

        // Each attribute gets its own random id. Values that are not String, Int, Long, Double,
        // Float or Boolean are dropped without error, so a DateTimeValue or a list never reaches
        // the database.
        val attributes = mapPropertiesToAttributeDbos(eventId, event.properties)
        // The event and its attributes go to the DAO in a single call, and the returned entity is
        // the one that was inserted.
        eventDao.insertEventWithAttributes(localEvent, attributes)
        return localEvent
    }

    // endregion

    // region Capability: CustomProperties

    override suspend fun getAllCustomProperties(): Map<String, Any> {
        // Entries whose toTypedValue yields null are left out of the map rather than mapped to
        // null.
        return customPropertyDao.getAll().mapNotNull { entity ->
            entity.toTypedValue()?.let { entity.propertyKey to it }
        }.toMap()
    }

    override suspend fun getCustomProperty(key: String): Any? {
        val entity = customPropertyDao.getByKey(key)
        return entity?.toTypedValue()
    }

    /**
     * Upsert replaces any stored value for the same key, including one of a different type.
     * Unsupported value types throw before the database is touched.
     */
    override suspend fun setCustomProperty(key: String, value: Any, updatedAtMs: Long) {
        val entity = mapValueToCustomPropertyEntity(key, value, updatedAtMs)
        customPropertyDao.upsert(entity)
    }

    /**
     * Stores raw epoch milliseconds directly as a DATETIME value, without wrapping them in a
     * DateTimeValue.
     */
    override suspend fun setCustomDateTimeProperty(key: String, epochMillis: Long, updatedAtMs: Long) {
        val entity = CustomPropertyEntity(
            propertyKey = key,
            valueType = CustomPropertyValueType.DATETIME,
            datetimeValue = epochMillis,
            updatedAtMs = updatedAtMs
        )
        customPropertyDao.upsert(entity)
    }

    override suspend fun removeCustomProperty(key: String) {
        customPropertyDao.deleteByKey(key)
    }

    /**
     * An empty batch makes no DAO call.
     */
    override suspend fun batchSetCustomProperties(entities: List<CustomPropertyEntity>) {
        if (entities.isNotEmpty()) {
            customPropertyDao.upsertAll(entities)
        }
    }

    /**
     * Builds the entity without writing it, so callers can collect several and store them with
     * batchSetCustomProperties.
     */
    override fun buildCustomPropertyEntity(key: String, value: Any, updatedAtMs: Long): CustomPropertyEntity {
        return mapValueToCustomPropertyEntity(key, value, updatedAtMs)
    }

    /**
     * Builds the same entity that setCustomDateTimeProperty stores, without writing it.
     */
    override fun buildCustomDateTimePropertyEntity(key: String, epochMillis: Long, updatedAtMs: Long): CustomPropertyEntity {
        return CustomPropertyEntity(
            propertyKey = key,
            valueType = CustomPropertyValueType.DATETIME,
            datetimeValue = epochMillis,
            updatedAtMs = updatedAtMs
        )
    }

    override suspend fun clearCustomProperties() {
        customPropertyDao.deleteAll()
    }

    /**
     * Int is widened into the LONG column and Float into the DOUBLE column: 3 is stored as
     * longValue 3L and 1.5f as doubleValue 1.5. Any other type throws IllegalArgumentException
     * naming the key and the runtime class.
     */
    private fun mapValueToCustomPropertyEntity(key: String, value: Any, updatedAtMs: Long): CustomPropertyEntity {
        return when (value) {
            is String -> CustomPropertyEntity(key, CustomPropertyValueType.STRING, stringValue = value, updatedAtMs = updatedAtMs)
            is Int -> CustomPropertyEntity(key, CustomPropertyValueType.LONG, longValue = value.toLong(), updatedAtMs = updatedAtMs)
            is Long -> CustomPropertyEntity(key, CustomPropertyValueType.LONG, longValue = value, updatedAtMs = updatedAtMs)
            is Double -> CustomPropertyEntity(key, CustomPropertyValueType.DOUBLE, doubleValue = value, updatedAtMs = updatedAtMs)
            is Float -> CustomPropertyEntity(key, CustomPropertyValueType.DOUBLE, doubleValue = value.toDouble(), updatedAtMs = updatedAtMs)
            is Boolean -> CustomPropertyEntity(key, CustomPropertyValueType.BOOLEAN, booleanValue = value, updatedAtMs = updatedAtMs)
            is DateTimeValue -> CustomPropertyEntity(key, CustomPropertyValueType.DATETIME, datetimeValue = value.epochMillis, updatedAtMs = updatedAtMs)
            else -> throw IllegalArgumentException(
                "Unsupported custom property type for key '$key': ${value::class.simpleName}. " +
                "Supported types: String, Int, Long, Float, Double, Boolean, DateTimeValue."
            )
        }
    }

    // endregion

    private fun mapPropertiesToAttributeDbos(
        eventId: String, properties: Map<String, Any>
    ): List<EventAttributeEntity> = properties.mapNotNull { (key, value) ->
        when (value) {
            is String -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.STRING,
                stringValue = value
            )

            is Int -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.LONG,
                longValue = value.toLong()
            )

            is Long -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.LONG,
                longValue = value
            )

            is Double -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.DOUBLE,
                doubleValue = value
            )

            is Float -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.DOUBLE,
                doubleValue = value.toDouble()
            )

            is Boolean -> EventAttributeEntity(
                id = Uuid.random().toString(),
                eventId = eventId,
                attributeKey = key,
                valueType = AttributeValueType.BOOLEAN,
                booleanValue = value
            )

            else -> null
        }
    }
}
