package tools.amply.sdk.datasets

interface DataSet {
    val name: String

    /**
     * Names without a leading "@", including the empty name, are invalid.
     */
    fun isValidName(): Boolean = name.startsWith("@")
}

/**
 * Returns the list stored at [key] with every map entry reduced to its String
 * keys; entries that are not maps are dropped. Returns null if there is no list
 * at [key].
 */
internal fun Map<*, *>.stringKeyedList(key: String): List<Map<String, Any?>>? {
    // A value that is present but not a list also gives null.
    val raw = this[key] as? List<*> ?: return null
    return raw.mapNotNull { item ->
        (item as? Map<*, *>)?.stringKeyMap()
    }
}

/**
 * Non-String keys are dropped; with duplicate keys the later entry wins.
 */
private fun Map<*, *>.stringKeyMap(): Map<String, Any?> =
    entries.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }.toMap()
