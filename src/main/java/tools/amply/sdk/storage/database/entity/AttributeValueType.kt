package tools.amply.sdk.storage.database.entity

/**
 * Value type of an event attribute.
 */
enum class AttributeValueType {
    /**
     * Only the column matching this type is read; the other value columns stay null.
     */
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN
}
