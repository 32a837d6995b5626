/*
 * The contract that Event implements; both dispatchers and listeners receive events as this type.
 */
package tools.amply.sdk.events

interface EventInterface {

    val name: String
    val timestamp: Long
    val properties: Map<String, Any>
    val type: EventType
}
