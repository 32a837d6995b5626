// Stand-in for the outside JSON-logic engine library: the shape of a custom operation.
package operation

interface StandardLogicOperation {
    fun evaluateLogic(expression: Any?, data: Any?): Any?
}
