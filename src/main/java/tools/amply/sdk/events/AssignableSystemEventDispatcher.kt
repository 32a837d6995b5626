/*
 * Forwards each event to the current target; while target is null, dispatched events are silently
 * dropped.
 */
package tools.amply.sdk.events

/** Delegates to a later-assigned [SystemEventDispatcher]. */
internal class AssignableSystemEventDispatcher : SystemEventDispatcher {
    /**
     * Marked volatile so that an assignment made on one thread is visible to threads calling
     * dispatch.
     */
    @Volatile var target: SystemEventDispatcher? = null

    override fun dispatch(event: EventInterface) {
        target?.dispatch(event)
    }
}
