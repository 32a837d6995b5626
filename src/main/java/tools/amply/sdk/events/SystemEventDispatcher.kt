/*
 * Declared as a fun interface, so a lambda can serve as a dispatcher, for example as
 * AssignableSystemEventDispatcher.target.
 */
package tools.amply.sdk.events

internal fun interface SystemEventDispatcher {

    fun dispatch(event: EventInterface)
}
