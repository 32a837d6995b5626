package tools.amply.sdk.rules

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * A rule over the given data sets. A rule the engine rejects evaluates to null and does not match.
 */
class Rule(
    val dataSets: List<DataSetType>,
    override val jsonLogic: Map<String, Any?>,
    private val evaluator: JsonLogicEvaluator = JsonLogicEvaluator,
) : RuleInterface {
    /**
     * Any truthy result matches, so a rule yielding 1 or "x" counts as true.
     */
    override fun evaluate(data: Map<String, Any?>): Boolean = isTruthy(evaluator.evaluate(jsonLogic, data))
}

/** JSON-logic truthiness: null, false, 0, "" and empty lists are false. */
internal fun isTruthy(value: Any?): Boolean = when (value) {
    // NaN counts as false like zero; maps and other objects are always true.
    null -> false
    is Boolean -> value
    is Number -> value.toDouble() != 0.0 && !value.toDouble().isNaN()
    is String -> value.isNotEmpty()
    is Collection<*> -> value.isNotEmpty()
    is Array<*> -> value.isNotEmpty()
    else -> true
}
