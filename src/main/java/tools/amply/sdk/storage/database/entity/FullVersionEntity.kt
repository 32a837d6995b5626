/*
 * Room relation result that loads a version together with every session whose app_version_number
 * equals the version's number.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

data class FullVersionEntity(
    @Embedded
    val version: VersionEntity,

    @Relation(
        entity = SessionEntity::class,
        parentColumn = "number",
        entityColumn = SessionEntity.COLUMN_APP_VERSION_NUMBER
    )
    val sessions: List<SessionEntity>
)
