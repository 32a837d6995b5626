/*
 * Room DAO that reads, replaces and deletes custom_properties rows keyed by property_key; every
 * call suspends.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity

@Dao
interface CustomPropertyDao {
    @Query("SELECT * FROM custom_properties")
    suspend fun getAll(): List<CustomPropertyEntity>

    /**
     * Returns null when no row has that key.
     */
    @Query("SELECT * FROM custom_properties WHERE property_key = :key")
    suspend fun getByKey(key: String): CustomPropertyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(property: CustomPropertyEntity)

    /**
     * REPLACE removes any conflicting row before inserting, so conflicting entries within the list
     * leave the last one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(properties: List<CustomPropertyEntity>)

    @Query("DELETE FROM custom_properties WHERE property_key = :key")
    suspend fun deleteByKey(key: String)

    @Query("DELETE FROM custom_properties")
    suspend fun deleteAll()
}
