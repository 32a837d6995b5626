package tools.amply.sdk.events

/**
 * Sink for SDK-generated system events.
 */
internal interface SystemEventDispatcher {

    fun dispatch(event: EventInterface)
}
