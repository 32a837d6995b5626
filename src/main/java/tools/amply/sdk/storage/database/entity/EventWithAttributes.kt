/*
 * Room relation result that pairs an event with every attribute row whose event_id equals its id.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

data class EventWithAttributes(
    @Embedded
    val event: EventEntity,

    @Relation(
        parentColumn = "id",
        entityColumn = "event_id"
    )
    val attributes: List<EventAttributeEntity>
)
