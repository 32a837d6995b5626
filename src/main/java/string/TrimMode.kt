/*
 * Picks which side of the text a trim strips from: start, end or both.
 */
package string

internal sealed class TrimMode {
    object Start : TrimMode()
    object End : TrimMode()
    object BothEnds : TrimMode()
}
