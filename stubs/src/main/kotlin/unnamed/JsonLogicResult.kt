// Stand-in for the outside JSON-logic engine library: the result type its evaluate returns.
package unnamed

sealed class JsonLogicResult {
    data class Success(val value: Any?) : JsonLogicResult()
    data class Failure(val message: String?) : JsonLogicResult()
}
