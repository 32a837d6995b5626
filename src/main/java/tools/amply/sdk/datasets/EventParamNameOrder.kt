package tools.amply.sdk.datasets

/**
 * Orders event params by name.
 */
internal class EventParamNameOrder : Comparator<DataSetType.EventParam> {
    /**
     * Compares names only, so params with equal names rank equal.
     */
    override fun compare(a: DataSetType.EventParam, b: DataSetType.EventParam): Int =
        compareValues(a.name, b.name)
}
