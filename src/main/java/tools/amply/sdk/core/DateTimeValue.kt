package tools.amply.sdk.core

/**
 * A custom property value that is a point in time, stored as epoch milliseconds.
 */
data class DateTimeValue(val epochMillis: Long)
