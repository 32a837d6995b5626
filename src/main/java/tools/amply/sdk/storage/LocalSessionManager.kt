/*
 * Keeps a key-value store of app, device and user values, forwards session and event calls to
 * SessionStorage, and manages custom properties. Custom properties live in an in-memory cache that
 * is copied into CustomPropertyStorage. The cache is loaded from storage once, on the first
 * custom-property call. Each later write validates its input, then updates the cache and storage
 * together under propsCacheMutex. After the lock is released, each real change is sent both on the
 * propertyChanges flow and as a SYSTEM event through systemEventDispatcher. startSession and
 * refreshProperties rewrite the stored device and install fields through update.
 */
package tools.amply.sdk.storage

import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

import kotlin.uuid.Uuid

import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.DateTimeValue
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventDispatcher
import tools.amply.sdk.events.SystemEvents
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.database.converter.toDomain
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.TimeSyncManagerInterface
import tools.amply.sdk.utils.PlatformUtils
import tools.amply.sdk.utils.VersionUtils

/**
 * Main implementation of the session processor interface.
 * Manages session lifecycle, property storage, and event retrieval.
 *
 * @property sessionStorage The storage implementation for session data
 * @property localStoreProvider Platform-specific provider for key-value storage
 * @property deviceDataSet Contains device-specific information and identifiers
 * @property timeSyncManager Optional time synchronization manager
 */
internal class LocalSessionManager(
    private val sessionStorage: SessionStorage?,
    private val localStoreProvider: LocalStoreProvider,
    private val deviceDataSet: DeviceDataSet,
    private val config: AmplyConfig,
    private val timeSyncManager: TimeSyncManagerInterface? = null,
    private val systemEventDispatcher: SystemEventDispatcher = SystemEventDispatcher { },
    private val customPropertyStorage: CustomPropertyStorage = sessionStorage!!
) : LocalSessionManagerInterface {
    // One store holds device, app, user and device-id values; getProperty, setProperty,
    // getAllProperties, addMissedProperties, update and setUserId all read or edit it.
    private val propertiesStorage = LocalStore(localStoreProvider.provide("app_properties"))
    // Makes getOrCreateDeviceId run one call at a time, so two first calls cannot each create and
    // store a different UUID.
    private val deviceIdMutex = Mutex()

    companion object {
        // validateKeyAndValue rejects keys longer than this; a key of exactly 32 characters
        // passes.
        const val MAX_PROPERTY_KEY_LENGTH: Int = 32
        // Checked only for String values, so a 256-character string is rejected; other types have
        // no length limit.
        const val MAX_STRING_VALUE_LENGTH: Int = 255
    }

    // ── Custom Properties cache ──────────────────────────────────────────────
    private val propsCache: MutableMap<String, Any> = mutableMapOf()
    // Once set to true it stays true; clearCustomProperties empties the map but leaves this set,
    // so the cache is not read from storage again.
    private var propsCacheLoaded = false
    // Guards propsCache and the storage write that goes with each cache change, so concurrent
    // writers update both in the same order.
    private val propsCacheMutex = Mutex()

    // ── Custom Property change flows ─────────────────────────────────────────
    private val _propertyChanges = MutableSharedFlow<CustomPropertyChanged>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    // With replay 0, subscribers only see changes made after they subscribe. If a slow collector
    // lets 64 changes pile up, DROP_OLDEST discards the oldest, so tryEmit never suspends.
    override val propertyChanges: SharedFlow<CustomPropertyChanged> = _propertyChanges.asSharedFlow()

    // ------- Session API delegating to storage -------
    override fun getCurrentSessionId(): String? = sessionStorage!!.currentSessionId
    override suspend fun getFirstVersion(): VersionEntity? = sessionStorage!!.getFirstVersion()

    override suspend fun currentSession(): SessionEntity? = sessionStorage!!.getCurrentSession()

    override suspend fun sessionsCount(): Int = sessionStorage!!.getSessionsCount()

    override suspend fun notReportedSessions(): List<VersionedFullSessionEntity> =
        sessionStorage!!.getNotReportedSessions()

    override suspend fun getNotReportedEventsInSession(): List<EventWithAttributes> =
        sessionStorage!!.getNotReportedEventsInSession()

    override suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes> =
        sessionStorage!!.getNotReportedEventsInSession(sessionId)

    // Runs the same storage query as the no-argument getNotReportedEventsInSession.
    override suspend fun getNotReportedEventsInCurrentSession(): List<EventWithAttributes> =
        sessionStorage!!.getNotReportedEventsInSession()

    suspend fun versionStartTime(): Long =
        sessionStorage!!.getCurrentAppVersionLaunchTimestamp()

    // update runs after storage opens the session, so the stored device and install fields are
    // refreshed at every session start.
    override suspend fun startSession() {
        sessionStorage!!.startSession()
        update()
    }

    override suspend fun stopSession() {
        sessionStorage!!.stopSession()
    }

    override suspend fun stopSession(sessionId: String?) {
        sessionStorage!!.stopSession(sessionId)
    }

    override suspend fun submitSessionStopping() {
        sessionStorage!!.submitSessionStopping()
    }

    override suspend fun submitSessionStopping(sessionId: String?) {
        sessionStorage!!.submitSessionStopping(sessionId)
    }

    suspend fun submitNotReportedEvents() {
        sessionStorage!!.submitNotReportedEvents()
    }

    override suspend fun submitNotReportedEvents(ids: List<String>) {
        sessionStorage!!.submitNotReportedEvents(ids)
    }

    override suspend fun stopAllNotReportedSessions() {
        sessionStorage!!.stopAllNotReportedSessions()
    }

    override suspend fun getEventsCount(name: String): Int =
        sessionStorage!!.getEventsCount(name)

    override suspend fun getEventsCount(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String>
    ): Int = sessionStorage!!.getEventsCount(name, attributes, operators)

    override suspend fun getEventsCountInSession(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String>
    ): Int = sessionStorage!!.getEventsCountInSession(name, attributes, operators)

    override suspend fun getEventsCount(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any>,
        operators: Map<String, String>
    ): Int = sessionStorage!!.getEventsCount(name, eventType, attributes, operators)

    override suspend fun getEventsCountInSession(
        name: String,
        eventType: EventType,
        attributes: Map<String, Any>,
        operators: Map<String, String>
    ): Int = sessionStorage!!.getEventsCountInSession(name, eventType, attributes, operators)

    override suspend fun getEventAggregates(): List<NamedEventAggregate> =
        sessionStorage!!.getEventAggregates()

    override suspend fun getFilteredEventAggregate(
        name: String,
        eventType: EventType,
        params: List<EventParamFilter>
    ): EventAggregate =
        sessionStorage!!.getFilteredEventAggregate(name, eventType, params)

    override suspend fun getEventsCountInSession(name: String): Int =
        sessionStorage!!.getEventsCountInSession(name)

    // Each row becomes an Event with an empty property map, so stored event attributes are not
    // part of the result.
    override suspend fun getRecentEvents(limit: Int): List<EventInterface> =
        sessionStorage!!.getRecentEvents(limit).map { ev ->
            Event(
                name = ev.eventName,
                timestamp = ev.timestampMs,
                properties = emptyMap(),
                type = ev.eventType.toDomain()
            )
        }

    /**
     * Retrieves a property value by key.
     * @param key The property key to retrieve
     * @return The property value or null if not found
     */
    suspend fun getProperty(key: String): String? =
        propertiesStorage.data.map { prefs -> prefs[stringKey(key)] }.firstOrNull()

    /**
     * Sets a property value.
     * @param key The property key
     * @param value The value to set
     */
    suspend fun setProperty(key: String, value: String) {
        // Each edit commits on its own; when two callers write the same key, the last one wins.
        propertiesStorage.edit { it[stringKey(key)] = value }
    }

    override suspend fun getAllProperties(): Map<String, Any> {
        // Keys are turned into their plain names, and values keep their stored types, so installTs
        // comes back as a Long. If the data flow ends without a value, the result is an empty map.
        return propertiesStorage.data.map { prefs -> prefs.asMap().mapKeys { it.key.name } }.firstOrNull() ?: emptyMap()
    }


    /**
     * Adds missed properties from the provided map while preserving existing values.
     * Only adds properties that don't already exist in storage.
     * 
     * @param properties Map of property keys and values to add if missing
     */
    suspend fun addMissedProperties(properties: Map<String, String>) {
        // Stored values always win. With {store: "a"} stored and the input {store: "b", x: "1"},
        // only x is written.
        withContext(Dispatchers.IO) {
            // The contains check and the write happen in one edit transaction, so a value written
            // by another edit at the same moment is not replaced.
            propertiesStorage.edit { prefs ->
                properties.forEach { (key, value) ->
                    if (!prefs.contains(stringKey(key))) {
                        prefs[stringKey(key)] = value
                    }
                }
            }
        }
    }

    override suspend fun saveEvent(event: EventInterface): EventEntity = sessionStorage!!.saveEvent(event)
    override suspend fun refreshProperties() {
        update()
    }

    /**
     * Updates all stored properties with latest device and app information.
     */
    override suspend fun update() {
        // The old ad_id key is removed on every run, because the value is now stored under adId. A
        // null adId or vendor identifier is stored as an empty string.
        propertiesStorage.edit { preferences ->
            preferences.remove(stringKey("ad_id"))
            preferences[stringKey("deviceModel")] = deviceDataSet.deviceModel
            preferences[stringKey("platform")] = deviceDataSet.platform.name.lowercase()
            preferences[stringKey("adId")] = deviceDataSet.adId ?: ""
            preferences[stringKey("vendorIdentifier")] = deviceDataSet.getVendorIdentifier() ?: ""
            preferences[stringKey("sdkPublicKey")] = config.apiKeyPublic
            preferences[stringKey("store")] = deviceDataSet.store
            preferences[stringKey("deviceType")] = deviceDataSet.deviceType
            preferences[stringKey("language")] = deviceDataSet.languageTag
            preferences[stringKey("locale")] = deviceDataSet.localeTag
            preferences[longKey("osVersionNormalized")] = deviceDataSet.osVersionNormalized
            preferences[longKey("appVersionNormalized")] = deviceDataSet.appVersionNormalized
            preferences[longKey("sdkVersionNormalized")] = deviceDataSet.sdkVersionNormalized
            // getFirstVersion is a storage call made inside the edit block, so the preferences
            // transaction stays open until it returns.
            val first = getFirstVersion()
            // When no first version is recorded, the install version is the normalized form of
            // "0.0.0".
            val versionString = first?.number ?: "0.0.0"
            preferences[longKey("appInstallVersionNormalized")] =
                VersionUtils.normalizeVersion(versionString)
            // Install time is the first positive value among three: the first version's start
            // timestamp, the previously stored installTs, and the current time. For example, if
            // the first start is 0 and the stored installTs is 1000, 1000 is kept, so a missing
            // version row does not reset the install time to now.
            val existingInstallTs = preferences[longKey("installTs")]?.takeIf { it > 0L }
            val installTsMs = first?.startTimestampMs?.takeIf { it > 0L }
                ?: existingInstallTs
                ?: currentTimeMs()
            // installDatetime and installTs are always written with the same value.
            preferences[longKey("installDatetime")] = installTsMs
            preferences[longKey("installTs")] = installTsMs
            preferences[stringKey("country")] = PlatformUtils.country()
        }
    }

    // Uses the synced time when a manager exists and now() returns a value; otherwise it falls
    // back to the device clock.
    private suspend fun currentTimeMs(): Long = timeSyncManager?.now()
        ?: Clock.System.now().toEpochMilliseconds()

    /**
     * Gets or creates a device ID.
     * Thread-safe: uses mutex to prevent race conditions.
     * @return The device ID
     */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    override suspend fun getOrCreateDeviceId(): String = deviceIdMutex.withLock {
        // The read and the possible write both happen under deviceIdMutex, so once an id is
        // stored, every later call returns that same id.
        var id = getProperty("deviceId")
        if (id == null) {
            id = Uuid.random().toString()
            setProperty("deviceId", id)
        }
        id
    }

    /**
     * Retrieves the current user ID from storage.
     * @return The stored user ID or null if not set
     */
    override suspend fun getUserId(): String? = getProperty("userId")

    override suspend fun setUserId(userId: String?) {
        if (userId != null) {
            setProperty("userId", userId)
        } else {
            // Passing null removes the key, so getUserId then returns null rather than an empty
            // string.
            propertiesStorage.edit { it.remove(stringKey("userId")) }
        }
    }

    // ── Custom Properties API ─────────────────────────────────────────────────

    /**
     * Validates key and value, returning false (and logging an error) if invalid.
     */
    private fun validateKeyAndValue(key: String, value: Any): Boolean {
        // The checks run in this order: key length, string length, then type. The first one that
        // fails logs an error and returns false.
        if (key.length > MAX_PROPERTY_KEY_LENGTH) {
            Logger.error("custom_properties", "Custom property key '$key' exceeds max length of $MAX_PROPERTY_KEY_LENGTH chars, ignoring")
            return false
        }
        if (value is String && value.length > MAX_STRING_VALUE_LENGTH) {
            Logger.error("custom_properties", "Custom property value for key '$key' exceeds max length of $MAX_STRING_VALUE_LENGTH chars, ignoring")
            return false
        }

        // Any other type, such as Short, Byte or a collection, is rejected here.
        if (value !is String && value !is Int && value !is Long && value !is Float && value !is Double && value !is Boolean && value !is DateTimeValue) {
            Logger.error("custom_properties", "Custom property value for key '$key' has unsupported type ${value::class.simpleName}; supported types are String, Int, Long, Float, Double, Boolean, DateTimeValue. Ignoring.")
            return false
        }
        return true
    }

    private suspend fun ensurePropsCacheLoaded() {
        // This fast path reads the flag without the lock, so calls made after loading never wait
        // on the mutex for this step.
        if (propsCacheLoaded) return
        propsCacheMutex.withLock {
            // Checked again under the lock because another caller may have finished loading while
            // this one waited; without the second check the rows would be read and merged twice.
            // The unlocked check above only skips the lock once loading is done.
            if (propsCacheLoaded) return

            // The stored values are merged over the current map contents.
            val dbProps = customPropertyStorage.getAllCustomProperties()
            propsCache.putAll(dbProps)
            propsCacheLoaded = true
        }
    }

    override suspend fun getAllCustomProperties(): Map<String, Any> {
        ensurePropsCacheLoaded()
        // The copy is made under the lock, so the caller gets a snapshot that later writes do not
        // change.
        return propsCacheMutex.withLock { propsCache.toMap() }
    }

    override suspend fun getCustomProperty(key: String): Any? {
        ensurePropsCacheLoaded()
        return propsCacheMutex.withLock { propsCache[key] }
    }

    override suspend fun setCustomProperty(key: String, value: Any) {
        if (!validateKeyAndValue(key, value)) return
        ensurePropsCacheLoaded()
        // The timestamp is taken before the lock and is used for both the storage row and the
        // change record.
        val timestamp = timeSyncManager?.now() ?: Clock.System.now().toEpochMilliseconds()
        val changed = propsCacheMutex.withLock {
            // A DateTimeValue is cached and compared as epoch millis. Setting the same instant
            // twice gives no change, and the old value is reported as a Long.
            val effectiveNewValue: Any = if (value is DateTimeValue) value.epochMillis else value
            val oldValue = propsCache[key]
            propsCache[key] = effectiveNewValue
            // Storage is written while the lock is held, so storage ends with the same final value
            // as the cache when setters run at the same time.
            if (value is DateTimeValue) {
                customPropertyStorage.setCustomDateTimeProperty(key, value.epochMillis, timestamp)
            } else {
                customPropertyStorage.setCustomProperty(key, value, timestamp)
            }
            // The comparison uses equals, so replacing Int 1 with Long 1 counts as a change.
            if (oldValue != effectiveNewValue) {
                CustomPropertyChanged(key, oldValue, effectiveNewValue, timestamp)
            } else null
        }
        // Events are sent after the lock is released, so flow collectors and the dispatcher cannot
        // hold up other property writes.
        if (changed != null) {
            _propertyChanges.tryEmit(changed)
            safeDispatch(changed)
        }
    }

    override suspend fun setCustomProperties(properties: Map<String, Any>) {
        // Records whether each value needs a date-time entity, since the cache keeps only the
        // converted millis.
        class PendingWrite(val key: String, val value: Any, val isDateTime: Boolean)

        if (properties.isEmpty()) return
        // Invalid entries are dropped one at a time and logged, and the rest are still written.
        // For example, {"a": 1, "b": listOf(1)} writes only a.
        val validProperties = properties.filter { (k, v) -> validateKeyAndValue(k, v) }
        if (validProperties.isEmpty()) return
        ensurePropsCacheLoaded()
        val timestamp = timeSyncManager?.now() ?: Clock.System.now().toEpochMilliseconds()
        // Every entry in the call shares this one timestamp.
        val changed: List<CustomPropertyChanged> = propsCacheMutex.withLock {
            // Cache is updated first; storage entities are built afterwards and persisted in one batch
            val writes = mutableListOf<PendingWrite>()
            val changedList = mutableListOf<CustomPropertyChanged>()
            for ((key, value) in validProperties) {
                val effectiveNewValue: Any = if (value is DateTimeValue) value.epochMillis else value
                val oldValue = propsCache[key]
                propsCache[key] = effectiveNewValue
                writes.add(PendingWrite(key, value, value is DateTimeValue))
                if (oldValue != effectiveNewValue) {
                    changedList.add(CustomPropertyChanged(key, oldValue, effectiveNewValue, timestamp))
                }
            }
            // Entities are built while the lock is still held and saved in a single batch call, so
            // the cache and storage stay in step for the whole map.
            val entities: List<CustomPropertyEntity> = writes.map { write ->
                if (write.isDateTime) {
                    customPropertyStorage.buildCustomDateTimePropertyEntity(write.key, (write.value as DateTimeValue).epochMillis, timestamp)
                } else {
                    customPropertyStorage.buildCustomPropertyEntity(write.key, write.value, timestamp)
                }
            }
            customPropertyStorage.batchSetCustomProperties(entities)
            changedList
        }
        // Only keys whose value actually differs produce a change, sent in the map's iteration
        // order.
        for (change in changed) {
            _propertyChanges.tryEmit(change)
            safeDispatch(change)
        }
    }

    override suspend fun removeCustomProperty(key: String) {
        ensurePropsCacheLoaded()
        val timestamp = timeSyncManager?.now() ?: Clock.System.now().toEpochMilliseconds()
        val old = propsCacheMutex.withLock {
            // Removing a key that is not present still calls storage removal, but no change is
            // sent.
            val old = propsCache.remove(key)
            customPropertyStorage.removeCustomProperty(key)
            old
        }
        // old is null only when the key was absent, because the cache's value type is non-null
        // Any.
        val changed = if (old != null) CustomPropertyChanged(key, old, null, timestamp) else null
        if (changed != null) {
            _propertyChanges.tryEmit(changed)
            safeDispatch(changed)
        }
    }

    override suspend fun clearCustomProperties() {
        ensurePropsCacheLoaded()
        val timestamp = timeSyncManager?.now() ?: Clock.System.now().toEpochMilliseconds()
        val snapshot = propsCacheMutex.withLock {
            // The snapshot is taken before clearing, so each removed key can be reported with its
            // old value.
            val snap = propsCache.toMap()
            propsCache.clear()
            customPropertyStorage.clearCustomProperties()
            snap
        }
        // Each cached key produces a change with a null new value; an empty cache sends nothing.
        val changes = snapshot.map { (key, oldValue) ->
            CustomPropertyChanged(key, oldValue, null, timestamp)
        }
        for (change in changes) {
            _propertyChanges.tryEmit(change)
            safeDispatch(change)
        }
    }

    // Null old or new values are left out of the event's properties, so a newly added property has
    // no oldValue entry and a removed one has no newValue entry.
    private fun buildPropertyChangedEvent(change: CustomPropertyChanged): EventInterface =
        Event(
            name = SystemEvents.CUSTOM_PROPERTY_CHANGED,
            timestamp = change.timestamp,
            properties = buildMap {
                put("key", change.key)
                change.oldValue?.let { put("oldValue", it) }
                change.newValue?.let { put("newValue", it) }
                put("timestamp", change.timestamp)
            },
            type = EventType.SYSTEM
        )

    // Dispatcher exceptions are caught so a failing listener does not fail a set or remove call
    // after storage has already been written. The logging call is wrapped in runCatching, so a
    // failure there is swallowed too.
    private fun safeDispatch(change: CustomPropertyChanged) {
        try {
            systemEventDispatcher.dispatch(buildPropertyChangedEvent(change))
        } catch (e: Exception) {
            runCatching { Logger.error("custom_properties", "CustomPropertyChanged dispatch failed for key='${change.key}': ${e.message}") }
        }
    }
}
