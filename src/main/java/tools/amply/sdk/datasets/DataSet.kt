package tools.amply.sdk.datasets

interface DataSet {
    val name: String

    /**
     * Names without a leading "@", including the empty name, are invalid.
     */
    fun isValidName(): Boolean = name.startsWith("@")
}
