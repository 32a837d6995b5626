/*
 * An event value whose timestamp, when omitted, defaults to the current time in epoch
 * milliseconds.
 */
package tools.amply.sdk.events

import kotlinx.datetime.Clock

internal data class Event(
    override val name: String,
    override val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    override val properties: Map<String, Any>,
    override val type: EventType,
) : EventInterface
