/*
 * Maps the columns of an aggregate query result. min_ts and max_ts are nullable because SQL MIN
 * and MAX return null over no rows.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo

data class NamedEventAggregateRow(
    @ColumnInfo(name = "event_name")
    val eventName: String,

    @ColumnInfo(name = "event_type")
    val eventType: LocalEventType,

    @ColumnInfo(name = "count")
    val count: Long,

    @ColumnInfo(name = "min_ts")
    val minTs: Long?,

    @ColumnInfo(name = "max_ts")
    val maxTs: Long?
)
