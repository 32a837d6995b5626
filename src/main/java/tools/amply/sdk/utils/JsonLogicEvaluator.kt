/*
 * Evaluates JsonLogic rules against caller data through a lazily built engine, returning the
 * result value or null when parsing, the rule shape or evaluation fails. String rules are parsed
 * into plain Kotlin maps, lists and scalars before they reach the engine, while map rules go
 * straight in. Both overloads swallow every exception, so a null result can mean either a failed
 * rule or a rule that legitimately yields null.
 */
package tools.amply.sdk.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import unnamed.JsonLogicEngine
import unnamed.JsonLogicResult

object JsonLogicEvaluator {

    private val jsonLogicEngine by lazy { JsonLogicEngine.Builder().build() }

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Evaluate JsonLogic rule from string
     * @param rule JsonLogic rule in JSON string format
     * @param data Context data for evaluation
     * @return Evaluation result
     */
    fun evaluate(rule: String, data: Any?): Any? {
        return try {
            val jsonElement = json.parseToJsonElement(rule)
            // The top-level value must be an object with string keys; arrays or scalars throw here
            // and end up as null.
            val ruleMap = convertJsonElementToMap(jsonElement)
                .asStringKeyMap()
                ?: throw IllegalArgumentException("Rule must be a JSON object")
            
            val result = jsonLogicEngine.evaluate(ruleMap, data)
            when (result) {
                is JsonLogicResult.Success -> result.value
                is JsonLogicResult.Failure -> null
            }
        } catch (e: Exception) {
            // Return null for invalid rules
            null
        }
    }

    /**
     * Evaluate JsonLogic rule from Map
     * @param rule JsonLogic rule as Map
     * @param data Context data for evaluation
     * @return Evaluation result
     */
    fun evaluate(rule: Map<String, Any?>, data: Any?): Any? {
        return try {
            val result = jsonLogicEngine.evaluate(rule, data)
            when (result) {
                is JsonLogicResult.Success -> result.value
                is JsonLogicResult.Failure -> null
            }
        } catch (e: Exception) {
            // Return null for invalid rules
            null
        }
    }

    /**
     * Convert JsonElement to Map recursively
     */
    private fun convertJsonElementToMap(element: JsonElement): Any? {
        return when (element) {
            is JsonObject -> {
                element.entries.associate { (key, value) ->
                    key to convertJsonElementToMap(value)
                }
            }
            is JsonArray -> {
                element.map { convertJsonElementToMap(it) }
            }
            is JsonPrimitive -> {
                when {
                    element.isString -> element.content
                    // Unquoted literals are told apart by their text; quoted strings are handled
                    // first, so a quoted "true" stays a string.
                    element.content == "true" -> true
                    element.content == "false" -> false
                    element.content == "null" -> null
                    // Numbers with a dot become Double and others Long; text that fails to parse,
                    // such as an exponent form like 1e5, stays a String.
                    element.content.contains(".") -> element.content.toDoubleOrNull() ?: element.content
                    else -> element.content.toLongOrNull() ?: element.content
                }
            }
            JsonNull -> null
        }
    }
}

/**
 * Copies a map into a string-keyed mutable map, returning null for non-maps or if any key is not a
 * String.
 */
internal fun Any?.asStringKeyMap(): MutableMap<String, Any?>? {
    if (this !is Map<*, *>) return null

    val result = mutableMapOf<String, Any?>()
    for ((key, value) in this) {
        if (key is String) {
            result[key] = value
        } else {
            return null
        }
    }

    return result
}
