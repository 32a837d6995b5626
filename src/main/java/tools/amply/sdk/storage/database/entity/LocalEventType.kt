/*
 * Event category stored in the event_type column, with exactly two kinds.
 */
package tools.amply.sdk.storage.database.entity

enum class LocalEventType {
    CUSTOM,
    SYSTEM
}
