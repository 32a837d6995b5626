// Stand-in for the outside JSON-logic engine library that no registry here serves. It has only
// the members the SDK calls and hands each evaluation on to io.github.jamsesso:json-logic-java.
package unnamed

import io.github.jamsesso.jsonlogic.JsonLogic
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class JsonLogicEngine private constructor(private val jsonLogic: JsonLogic) {

    class Builder {
        fun build(): JsonLogicEngine = JsonLogicEngine(JsonLogic())
    }

    /** Evaluates [expression] over [data]; a rule the engine rejects gives [JsonLogicResult.Failure]. */
    fun evaluate(expression: Map<String, Any?>, data: Any?): JsonLogicResult = try {
        JsonLogicResult.Success(jsonLogic.apply(toJson(expression).toString(), data))
    } catch (e: Exception) {
        JsonLogicResult.Failure(e.message)
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
