/*
 * Renders epoch milliseconds as an ISO-style UTC date-time string; the extension form calls the
 * same function.
 */
package tools.amply.sdk.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun format(timestamp: Long): String {
    val instant = Instant.fromEpochMilliseconds(timestamp)
    val dateTime = instant.toLocalDateTime(TimeZone.UTC)

    return dateTime.toString()
}

@JvmName("formatEpochMillis")
fun Long.format(): String = format(this)
