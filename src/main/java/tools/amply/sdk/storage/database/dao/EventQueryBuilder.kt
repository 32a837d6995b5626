/*
 * Builds SQL COUNT queries over the events table, filtered by event name and attribute conditions
 * stored in event_attributes. The two BoundSql builders share attributePredicate, which picks a
 * typed value column through typedColumnArg, maps the comparison code through mapOperator, and
 * returns SQL text with its positional args in placeholder order. buildEventCountQuery works
 * differently: it writes values into the SQL as literals, escaping single quotes, and matches
 * attributes with a join plus GROUP BY/HAVING. All builders throw when an attribute value is not a
 * string, number or boolean.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.RoomRawQuery
import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.LocalEventType

internal object EventQueryBuilder {

    /**
     * Only "===" and "!==" are rewritten; the relational codes pass through unchanged, and any
     * other code, such as "==", falls back to "=".
     */
    fun mapOperator(compareType: String): String = when (compareType) {
        "===" -> "="
        "!==" -> "!="
        ">" -> ">"
        "<" -> "<"
        ">=" -> ">="
        "<=" -> "<="
        else -> "="
    }

    /**
     * Builds a parameterized COUNT(*) query over the events table for the given name and type.
     *
     * Each attribute condition is expressed as a typed `id IN (...)` subquery on `event_attributes`,
     * using the operator given for its key (equality by default).
     */
    fun buildTypedEventCountQuery(
        name: String,
        eventType: LocalEventType,
        attributes: Map<String, Any?>,
        operators: Map<String, String> = emptyMap(),
        sessionId: String? = null
    ): BoundSql {
        // The event type is matched by its enum constant name, bound as text.
        val sql = StringBuilder("SELECT COUNT(*) FROM events WHERE event_name = ? AND event_type = ?")
        val args = mutableListOf<SqlArg>(SqlArg.Text(name), SqlArg.Text(eventType.name))

        // The session filter is added only when a session id is given, so null counts across all
        // sessions.
        if (sessionId != null) {
            sql.append(" AND session_id = ?")
            args.add(SqlArg.Text(sessionId))
        }

        // Each attribute adds its own ANDed subquery, so every one must hold. For example,
        // {"plan": "pro"} appends "AND id IN (... attribute_key = ? AND value_type = ? AND
        // string_value = ?)" with args "plan", "STRING", "pro".
        attributes.forEach { (key, value) ->
            val operator = operators[key] ?: "==="
            val predicate = attributePredicate(key, value, operator)
            sql.append(predicate.sql)
            args.addAll(predicate.args)
        }

        return BoundSql(sql.toString(), args.toList())
    }

    /**
     * Applies the same ANDed attribute subqueries, but with no session filter. It takes each
     * operator from its filter's compareType. When nothing matches, count is 0 and min_ts and
     * max_ts are NULL.
     */
    fun buildFilteredEventAggregateQuery(
        name: String,
        eventType: LocalEventType,
        params: List<EventParamFilter>
    ): BoundSql {
        val sql = StringBuilder(
            "SELECT COUNT(*) AS count, MIN(timestamp_ms) AS min_ts, MAX(timestamp_ms) AS max_ts " +
                "FROM events WHERE event_name = ? AND event_type = ?"
        )
        val args = mutableListOf<SqlArg>(SqlArg.Text(name), SqlArg.Text(eventType.name))

        params.forEach { paramFilter ->
            val predicate = attributePredicate(paramFilter.name, paramFilter.value, paramFilter.compareType)
            sql.append(predicate.sql)
            args.addAll(predicate.args)
        }

        return BoundSql(sql.toString(), args.toList())
    }

    private fun attributePredicate(key: String, value: Any?, compareType: String): BoundSql {
        val operator = mapOperator(compareType)
        val (valueType, valueArg) = typedColumnArg(key, value)
        // value_type is matched as well as the column, so a key stored under another type never
        // satisfies the condition.
        val column = when (valueType) {
            AttributeValueType.STRING -> "string_value"
            AttributeValueType.LONG -> "long_value"
            AttributeValueType.DOUBLE -> "double_value"
            AttributeValueType.BOOLEAN -> "boolean_value"
        }
        val predicateSql =
            " AND id IN (SELECT event_id FROM event_attributes WHERE attribute_key = ? AND value_type = ? AND $column $operator ?)"
        return BoundSql(
            sql = predicateSql,
            args = listOf(SqlArg.Text(key), SqlArg.Text(valueType.name), valueArg),
        )
    }

    /**
     * Int is widened to Long and Float to Double, so each pair shares one column. A null value
     * falls to the else branch and throws there.
     */
    private fun typedColumnArg(key: String, value: Any?): Pair<AttributeValueType, SqlArg> = when (value) {
        is String -> AttributeValueType.STRING to SqlArg.Text(value)
        is Int -> AttributeValueType.LONG to SqlArg.IntNum(value.toLong())
        is Long -> AttributeValueType.LONG to SqlArg.IntNum(value)
        is Float -> AttributeValueType.DOUBLE to SqlArg.RealNum(value.toDouble())
        is Double -> AttributeValueType.DOUBLE to SqlArg.RealNum(value)
        is Boolean -> AttributeValueType.BOOLEAN to SqlArg.Bool(value)
        else -> throw IllegalArgumentException(
            "Unsupported attribute type for query: key='$key' ${value!!::class.simpleName}"
        )
    }

    /**
     * Does not filter by event type. Values are written as SQL literals rather than bound, so
     * strings rely on escapeQuote.
     */
    fun buildEventCountQuery(
        name: String,
        attributes: Map<String, Any?>,
        operators: Map<String, String> = emptyMap(),
        sessionId: String? = null
    ): RoomRawQuery {
        val sql = StringBuilder()

        // With no attributes, the query is a plain count by name, with an optional session filter.
        if (attributes.isEmpty()) {
            sql.append("SELECT COUNT(*) FROM events WHERE event_name = '${escapeQuote(name)}'")
            if (sessionId != null) {
                sql.append(" AND session_id = '${escapeQuote(sessionId)}'")
            }
        } else {
            sql.append("SELECT COUNT(*) FROM (")
            sql.append("  SELECT e.id FROM events e JOIN event_attributes a ON e.id = a.event_id ")
            sql.append("  WHERE e.event_name = '${escapeQuote(name)}' AND (")

            // The joined rows are ORed across attributes, so each attribute row that matches any
            // one condition survives. For example, with two attributes, an event matching both
            // yields two rows and passes HAVING COUNT = 2, while an event matching one yields one
            // row and is dropped.
            attributes.entries.forEachIndexed { index, entry ->
                if (index > 0) sql.append(" OR ")

                sql.append("(a.attribute_key = '${escapeQuote(entry.key)}' AND ")

                val value = entry.value
                val compareType = operators[entry.key] ?: "==="
                val sqlOp = mapOperator(compareType)

                when (value) {
                    is String -> {
                        sql.append("a.value_type = 'STRING' AND a.string_value $sqlOp '${escapeQuote(value)}'")
                    }
                    is Long, is Int -> {
                        val longValue = if (value is Int) value.toLong() else value as Long
                        sql.append("a.value_type = 'LONG' AND a.long_value $sqlOp $longValue")
                    }
                    is Double, is Float -> {
                        val doubleValue = if (value is Float) value.toDouble() else value as Double
                        sql.append("a.value_type = 'DOUBLE' AND a.double_value $sqlOp $doubleValue")
                    }
                    is Boolean -> {
                        // The boolean is written as the literal 1 or 0.
                        val boolInt = if (value) 1 else 0
                        sql.append("a.value_type = 'BOOLEAN' AND a.boolean_value $sqlOp $boolInt")
                    }
                    else -> throw IllegalArgumentException("Unsupported attribute type for query: ${value!!::class.qualifiedName}")
                }
                sql.append(")")
            }

            if (sessionId != null) {
                sql.append(" AND session_id = '${escapeQuote(sessionId)}' ")
            }

            // Every attribute must match: one joined row per matched attribute.
            sql.append("  ) GROUP BY e.id HAVING COUNT(e.id) = ${attributes.size}")
            sql.append(")")
        }

        return RoomRawQuery(sql.toString())
    }

    /**
     * A string such as it's becomes it''s, which SQL reads back as a single quote inside a quoted
     * literal.
     */
    private fun escapeQuote(s: String): String = s.replace("'", "''")
}
