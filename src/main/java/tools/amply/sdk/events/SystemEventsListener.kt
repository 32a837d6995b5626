/*
 * A public callback interface whose onEvent receives each event as an EventInterface.
 */
package tools.amply.sdk.events

public interface SystemEventsListener {

    public fun onEvent(event: EventInterface)
}
