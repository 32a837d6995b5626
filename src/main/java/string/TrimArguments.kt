/*
 * Bundles the text to trim, the character to strip and the trim side.
 */
package string

internal data class TrimArguments(
    val text: String,
    val char: Char,
    val mode: TrimMode
)
