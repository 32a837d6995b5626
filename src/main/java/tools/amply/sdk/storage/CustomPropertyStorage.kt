package tools.amply.sdk.storage

import tools.amply.sdk.storage.database.entity.CustomPropertyEntity

/**
 * Provides access to persisted custom properties.
 */
interface CustomPropertyStorage {
    /**
     * Returns all custom properties as raw values.
     */
    suspend fun getAllCustomProperties(): Map<String, Any>

    /**
     * Returns a single custom property by key.
     */
    suspend fun getCustomProperty(key: String): Any?

    /**
     * Stores a custom property value.
     * @param key Property name.
     * @param value Property value.
     * @param updatedAtMs Update timestamp in ms.
     */
    suspend fun setCustomProperty(key: String, value: Any, updatedAtMs: Long)

    /**
     * Stores a datetime property value.
     */
    suspend fun setCustomDateTimeProperty(key: String, epochMillis: Long, updatedAtMs: Long)

    /**
     * Removes a custom property by key.
     */
    suspend fun removeCustomProperty(key: String)

    /**
     * Stores several custom properties at once.
     */
    suspend fun batchSetCustomProperties(entities: List<CustomPropertyEntity>)

    /**
     * Builds a storage entity for the provided property.
     */
    fun buildCustomPropertyEntity(key: String, value: Any, updatedAtMs: Long): CustomPropertyEntity

    /**
     * Builds a storage entity for a datetime property.
     */
    fun buildCustomDateTimePropertyEntity(key: String, epochMillis: Long, updatedAtMs: Long): CustomPropertyEntity

    /**
     * Removes all custom properties from storage.
     */
    suspend fun clearCustomProperties()
}
