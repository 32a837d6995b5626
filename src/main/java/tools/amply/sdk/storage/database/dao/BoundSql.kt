package tools.amply.sdk.storage.database.dao

import androidx.room.RoomRawQuery

/**
 * Self-contained SQL statement with its bound arguments, ready to be turned into a [RoomRawQuery].
 */
data class BoundSql(
    val sql: String,
    val args: List<SqlArg>,
) {
    /**
     * Binds each argument to its 1-based position in the statement.
     */
    fun toRoomRawQuery(): RoomRawQuery =
        RoomRawQuery(sql) { statement ->
            var idx = 1
            // Arguments bind in list order, so args must match the order of the ? placeholders in
            // sql. Booleans bind as 1 or 0.
            args.forEach { arg ->
                val position = idx++
                when (arg) {
                    is SqlArg.Text -> statement.bindText(position, arg.value)
                    is SqlArg.IntNum -> statement.bindLong(position, arg.value)
                    is SqlArg.RealNum -> statement.bindDouble(position, arg.value)
                    is SqlArg.Bool -> statement.bindLong(position, if (arg.value) 1L else 0L)
                }
            }
        }
}
