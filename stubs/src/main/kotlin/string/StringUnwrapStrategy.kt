// Stand-in for the outside JSON-logic engine library: reads an operation's argument as text.
package string

interface StringUnwrapStrategy {
    /** The argument itself, or the first element when the arguments come as a list; null stays null. */
    fun unwrapValueAsString(value: Any?): String? = when (value) {
        null -> null
        is List<*> -> unwrapValueAsString(value.firstOrNull())
        else -> value.toString()
    }
}
