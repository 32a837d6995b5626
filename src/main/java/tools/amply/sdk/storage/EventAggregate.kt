/*
 * Holds an event count with optional first and last timestamps; EMPTY has zero count and null
 * timestamps.
 */
package tools.amply.sdk.storage

data class EventAggregate(
    val count: Long,
    val firstTs: Long? = null,
    val lastTs: Long? = null
) {
    companion object {
        val EMPTY = EventAggregate(count = 0L)
    }
}
