package tools.amply.sdk.datasets

/**
 * Looks up a single data set, or collects data for several types.
 */
interface DataSetManager {
    fun getDataSet(type: DataSetType): DataSet

    fun collectData(types: List<DataSetType>): Map<String, Map<String, Any?>>
}
