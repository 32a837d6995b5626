/*
 * Declares, with no implementation, the storage operations used for sessions, events and
 * properties. Every member suspends except getCurrentSessionId and propertyChanges, which can be
 * read outside a coroutine. Event counts come as overloads that differ by session scope and by
 * whether an EventType is given. Their attribute and operators maps default to empty. Custom
 * property reads and writes sit beside a shared flow of CustomPropertyChanged values.
 */
package tools.amply.sdk.storage

import kotlinx.coroutines.flow.SharedFlow
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * Boundary for reading and writing local session, event and property state.
 */
internal interface LocalSessionGateway {
    /**
     * Typed as a read-only SharedFlow, so consumers can collect it but cannot emit into it.
     */
    val propertyChanges: SharedFlow<CustomPropertyChanged>

    fun getCurrentSessionId(): String?

    suspend fun getFirstVersion(): VersionEntity?
    suspend fun currentSession(): SessionEntity?
    suspend fun sessionsCount(): Int
    suspend fun getNotReportedEventsInSession(): List<EventWithAttributes>
    suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes>
    suspend fun getEventsCount(name: String): Int
    suspend fun getEventsCount(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap(),
    ): Int
    suspend fun getEventsCountInSession(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap(),
    ): Int
    suspend fun getEventsCountInSession(name: String): Int
    /**
     * A call with only a name and an EventType resolves here. A call with just a name picks the
     * one-parameter overload, because Kotlin prefers it over overloads that need default
     * arguments.
     */
    suspend fun getEventsCount(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any> = emptyMap(),
        operators: Map<String, String> = emptyMap(),
    ): Int
    suspend fun getEventsCountInSession(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any> = emptyMap(),
        operators: Map<String, String> = emptyMap(),
    ): Int
    suspend fun getEventAggregates(): List<NamedEventAggregate>
    suspend fun getFilteredEventAggregate(
        name: String,
        eventType: EventType,
        params: List<EventParamFilter>,
    ): EventAggregate
    suspend fun getAllProperties(): Map<String, Any>
    suspend fun getRecentEvents(limit: Int): List<EventInterface>
    suspend fun refreshProperties()
    suspend fun getAllCustomProperties(): Map<String, Any>
    suspend fun getCustomProperty(key: String): Any?
    suspend fun setCustomProperty(key: String, value: Any)
    suspend fun setCustomProperties(properties: Map<String, Any>)
    suspend fun removeCustomProperty(key: String)
    suspend fun clearCustomProperties()

    /**
     * Persists an event locally.
     */
    suspend fun saveEvent(event: EventInterface): EventEntity
}
