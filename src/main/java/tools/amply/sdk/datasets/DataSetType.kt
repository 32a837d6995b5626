/*
 * Models the dataset kinds a manifest can name and builds them from a tag string plus a loosely
 * typed parameter map. fromString returns a shared object for the plain tags. For the
 * triggered-event and events tags it builds lists from nested maps and skips entries that lack
 * required fields. Events.merge flattens several parsed Events lists, removes every declaration
 * whose conditionId is shared by differing declarations, then dedups the rest.
 * EventParam.typedValue coerces a raw parameter value according to its declared valueType.
 */
package tools.amply.sdk.datasets

import tools.amply.sdk.events.EventType
import tools.amply.sdk.logging.Logger

/**
 * value is the tag that fromString matches; each subtype passes its own fixed tag.
 */
sealed class DataSetType(val value: String) {
    data object Device : DataSetType("@device")
    data object User : DataSetType("@user")
    data object Session : DataSetType("@session")
    data class TriggeredEvent(
        val countStrategy: CountStrategy,
        val params: List<EventParam>,
        val eventName: String? = null,
    ) : DataSetType("@triggeredEvent") {
        enum class CountStrategy { GLOBAL, SESSION }
    }
    data object Custom : DataSetType("@custom")
    data class Events(
        val data: List<Event> = emptyList(),
    ) : DataSetType("@events") {
        /**
         * A single tracked-event declaration.
         *
         * [id] is the `conditionId` (null for legacy manifests). When set, it
         * is the dedup key; otherwise the canonical key is used.
         */
        data class Event(
            val name: String,
            val type: EventType,
            val params: List<EventParam>,
            val id: String? = null,
        ) {
            /**
             * Declarations with an id dedup only against other ids, so two id-bearing declarations
             * with identical content but different ids both survive merge; declarations without an
             * id dedup by content.
             */
            internal fun dedupKey(): String = id ?: canonicalKey()

            /**
             * Stable key for dedup: name + type + sorted params. Sort order is
             * deterministic across manifest orderings — two declarations of the
             * same condition with params in different orders compare equal.
             */
            internal fun canonicalKey(): String = buildString {
                // Each param is rendered as name|compareType|value|valueType, with a null
                // valueType as empty, and the same text is the sort key. For example, name "buy",
                // type CUSTOM and params b=2 then a=1 give "buy|CUSTOM|a|===|1|,b|===|2|". Values
                // are rendered with toString, so Int 1 and String "1" produce the same key.
                append(name).append('|').append(type.name).append('|')
                params
                    .sortedBy { "${it.name}|${it.compareType}|${it.value}|${it.valueType ?: ""}" }
                    .joinTo(this, ",") {
                        "${it.name}|${it.compareType}|${it.value}|${it.valueType ?: ""}"
                    }
            }
        }

        companion object {
            /**
             * Merge `@events` declarations from multiple datasets and dedup by
             * stable identity: the `conditionId` when present, otherwise a
             * sorted-param canonical key.
             *
             * ### Conflict policy — all drop
             *
             * If two declarations share an `id` but differ in name, type, or
             * params, **all declarations with that id are dropped** and a
             * warning is logged.
             */
            fun merge(sets: List<Events>): Events {
                val all = sets.flatMap { it.data }
                // Only id-bearing declarations are grouped. A group is a conflict only when its
                // members yield more than one distinct canonical key, so exact repeats of one id
                // are kept and later deduped.
                val conflictedIds = all
                    .filter { it.id != null }
                    .groupBy { it.id }
                    .filterValues { group -> group.distinctBy { it.canonicalKey() }.size > 1 }
                    .keys
                // The warning is the only signal of a conflict; merge still returns the surviving
                // declarations.
                if (conflictedIds.isNotEmpty()) {
                    Logger.warn(
                        "campaign",
                        "Conflicting @events declarations share conditionId(s) " +
                            "${conflictedIds.joinToString()} \u2014 all dropped (corrupt manifest)",
                    )
                }
                // Conflicting ids are removed before distinctBy; reversing the order would let the
                // first declaration of a conflicting id survive. distinctBy keeps the first
                // occurrence, so input order across sets decides which duplicate remains.
                return Events(
                    data = all
                        .filterNot { it.id != null && it.id in conflictedIds }
                        .distinctBy { it.dedupKey() },
                )
            }
        }
    }

    companion object {
        fun fromString(value: String, params: Map<String, Any?> = emptyMap()): DataSetType? = when (value) {
            "@device" -> Device
            "@user" -> User
            "@session" -> Session
            "@triggeredEvent" -> {
                // Matching is case-sensitive, and anything else, including a missing key, falls
                // back to GLOBAL, so "SESSION" gives GLOBAL.
                val countStrategy = when (params["countStrategy"] as? String) {
                    "global" -> TriggeredEvent.CountStrategy.GLOBAL
                    "session" -> TriggeredEvent.CountStrategy.SESSION
                    else -> TriggeredEvent.CountStrategy.GLOBAL
                }
                // Params missing a string name or with a null value are skipped, and compareType
                // defaults to "===". valueType is never read here, so these params always keep a
                // null valueType.
                val eventParams = params.stringKeyedList("params")
                    ?.mapNotNull { map ->
                        EventParam(
                            name = map["name"] as? String ?: return@mapNotNull null,
                            value = map["value"] ?: return@mapNotNull null,
                            compareType = map["compareType"] as? String ?: "===",
                        )
                    }
                    .orEmpty()
                TriggeredEvent(
                    countStrategy = countStrategy,
                    params = eventParams,
                    eventName = params["eventName"] as? String,
                )
            }
            "@custom" -> Custom
            "@event", "@events" -> {
                // An entry is dropped unless it has a string name and a type of exactly "custom"
                // or "system". Its nested params follow the same skip rules but also read
                // valueType. A non-string id becomes null.
                val events = params.stringKeyedList("data")
                    ?.mapNotNull { map ->
                        Events.Event(
                            name = map["name"] as? String ?: return@mapNotNull null,
                            type = when (map["type"] as? String ?: return@mapNotNull null) {
                                "custom" -> EventType.CUSTOM
                                "system" -> EventType.SYSTEM
                                else -> return@mapNotNull null
                            },
                            params = map.stringKeyedList("params")
                                ?.mapNotNull { param ->
                                    EventParam(
                                        name = param["name"] as? String ?: return@mapNotNull null,
                                        value = param["value"] ?: return@mapNotNull null,
                                        compareType = param["compareType"] as? String ?: "===",
                                        valueType = param["valueType"] as? String,
                                    )
                                }
                                .orEmpty(),
                            id = map["id"] as? String,
                        )
                    }
                    .orEmpty()
                Events(data = events)
            }
            else -> null
        }
    }

    data class EventParam(
        val name: String,
        val value: Any,
        val compareType: String = "===",
        val valueType: String? = null,
    ) {
        /**
         * Coerce [value] to the type indicated by [valueType]. When
         * [valueType] is null or not one of the known types, or the value
         * can't be converted, falls back to the raw parsed value.
         */
        fun typedValue(): Any = when (valueType?.lowercase()) {
            "int", "long", "integer" -> valueAsLong() ?: value
            "double", "float" -> valueAsDouble() ?: value
            "bool", "boolean" -> valueAsBoolean() ?: value
            "string" -> (value as? String) ?: value.toString()
            else -> value
        }

        /**
         * Doubles and floats truncate toward zero, so 2.9 gives 2. The string "1.5" gives null, so
         * typedValue returns the raw "1.5".
         */
        private fun valueAsLong(): Long? = when (val v = value) {
            is Long -> v
            is Int -> v.toLong()
            is Double -> v.toLong()
            is Float -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }

        /**
         * Numeric strings such as "3" parse to 3.0; other strings and types give null, so
         * typedValue keeps the raw value.
         */
        private fun valueAsDouble(): Double? = when (val v = value) {
            is Double -> v
            is Float -> v.toDouble()
            is Long -> v.toDouble()
            is Int -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }

        /**
         * String matching ignores case, so "TRUE" gives true. Numbers such as 1 are not converted
         * and fall back to the raw value.
         */
        private fun valueAsBoolean(): Boolean? = when (val v = value) {
            is Boolean -> v
            is String -> when (v.lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }
    }
}
