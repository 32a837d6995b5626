package tools.amply.sdk.storage.database.entity

/**
 * Value type for custom property typed storage.
 */
enum class CustomPropertyValueType {
    /**
     * DATETIME shares the Long representation but keeps its own column, datetime_value.
     */
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN,
    DATETIME
}
