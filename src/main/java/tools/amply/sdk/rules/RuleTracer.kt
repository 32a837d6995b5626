/*
 * Renders a JSON-logic rule as an indented text trace. trace starts the walk at depth 0, traceNode
 * writes one line per single-key operation and recurses into operands that are themselves
 * operations, describe shortens each operand for that line, and asOperation decides what counts as
 * an operation. Each node is evaluated again on its own, so a rule nested n levels deep has its
 * innermost parts evaluated up to n times.
 */
package tools.amply.sdk.rules

import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * Builds a readable trace of a rule for the debug log: one line per operation, indented by depth,
 * with the value each sub-expression evaluates to.
 */
class RuleTracer(private val evaluator: JsonLogicEvaluator = JsonLogicEvaluator) {

    fun trace(jsonLogic: Map<String, Any?>, data: Map<String, Any?>): String =
        buildString { traceNode(jsonLogic, data, 0) }.trimEnd()

    private fun StringBuilder.traceNode(node: Map<String, Any?>, data: Map<String, Any?>, depth: Int) {
        // A map with zero or several keys is not one operation, so it writes nothing.
        val (operator, args) = node.entries.singleOrNull() ?: return
        // A lone argument such as {"var": "plan"} becomes a one-item list.
        val operands = args as? List<*> ?: listOf(args)
        val result = evaluator.evaluate(node, data)
        append("  ".repeat(depth + 1)).append(operator)
        // Example: {"==": [{"var": "plan"}, "free"]} with plan = free gives the line "  ==
        // [plan=free, free] → true".
        if (operator == "var") append(' ').append(operands.firstOrNull()) else append(' ').append(operands.map { describe(it, data) })
        append(" → ").append(result).append('\n')
        if (operator != "var") {
            // The operands of var are data paths, not operations, so they are not traced further.
            operands.forEach { operand -> asOperation(operand)?.let { traceNode(it, data, depth + 1) } }
        }
    }

    private fun describe(operand: Any?, data: Map<String, Any?>): Any? {
        val operation = asOperation(operand) ?: return operand
        return if (operation.keys.single() == "var") "${operation["var"]}=${evaluator.evaluate(operation, data)}" else "(${operation.keys.single()})"
    }

    @Suppress("UNCHECKED_CAST")
    private fun asOperation(value: Any?): Map<String, Any?>? =
        (value as? Map<*, *>)?.takeIf { it.size == 1 && it.keys.single() is String } as Map<String, Any?>?
}
