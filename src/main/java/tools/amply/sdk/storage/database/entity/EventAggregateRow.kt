package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo

/**
 * Result class for event count aggregation.
 */
data class EventAggregateRow(
    @ColumnInfo(name = "count")
    val count: Long,

    @ColumnInfo(name = "min_ts")
    val minTs: Long?,

    @ColumnInfo(name = "max_ts")
    val maxTs: Long?
)
