/*
 * Unwraps the expression to a string and uppercases it; a null unwrap returns null, and data is
 * ignored.
 */
package string

import operation.StandardLogicOperation

object Uppercase : StandardLogicOperation, StringUnwrapStrategy {
    override fun evaluateLogic(expression: Any?, data: Any?): Any? {
        return unwrapValueAsString(expression)?.uppercase()
    }
}
