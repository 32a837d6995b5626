/*
 * Date comparison precision levels, listed from finest to coarsest unit.
 */
package string.compareToDate

enum class ComparePrecision {
    MILLISECOND,
    SECOND,
    MINUTE,
    HOUR,
    DAY,
    MONTH,
    YEAR
}
