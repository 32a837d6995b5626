/*
 * Room result type joining one session with its events by session_id and its version row by
 * app_version_number.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

data class VersionedFullSessionEntity(
    @Embedded val session: SessionEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "session_id",
    )
    val events: List<EventEntity>,
    @Relation(
        parentColumn = "app_version_number",
        entityColumn = "number",
    )
    val version: VersionEntity,
)
