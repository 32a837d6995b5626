/*
 * Wraps one SQL parameter value in a typed variant: text, 64-bit integer, double or boolean.
 */
package tools.amply.sdk.storage.database.dao

/** A typed SQL parameter. */
sealed interface SqlArg {
    data class Text(val value: String) : SqlArg
    data class IntNum(val value: Long) : SqlArg
    data class RealNum(val value: Double) : SqlArg
    data class Bool(val value: Boolean) : SqlArg
}
