/*
 * Declares the Room queries for the versions table: replacing inserts, single-row lookups by
 * version number, the earliest-started version, and loads that pair each version with its
 * sessions.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tools.amply.sdk.storage.database.entity.FullVersionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

@Dao
interface VersionDao {

    /**
     * A row whose key conflicts with an existing one replaces it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(versionEntity: VersionEntity)

    @Transaction
    @Query("SELECT * FROM versions")
    suspend fun getFullVersions(): List<FullVersionEntity>

    /**
     * The return type is non-null, so the implementation throws when no row has this number.
     */
    @Transaction
    @Query("SELECT * FROM versions WHERE number=:number")
    suspend fun getFullVersion(number: String): FullVersionEntity

    @Query("SELECT * FROM versions WHERE number=:number")
    suspend fun getVersion(number: String): VersionEntity?

    @Query("SELECT MIN(start_timestamp_ms) as start_timestamp_ms, number FROM versions")
    suspend fun firstVersion(): VersionEntity?
}
