package tools.amply.sdk.core

/**
 * Global mute modes.
 *
 * Controls which SDK features are disabled. Each level also disables
 * everything disabled by the lower levels.
 *
 * | Level | Mode           | Additionally Disabled Features |
 * |-------|----------------|--------------------------------|
 * | 0     | OFF            | Nothing (normal operation)     |
 * | 1     | NO_NETWORK     | Network requests               |
 * | 2     | NO_CAMPAIGNS   | Campaigns                      |
 * | 3     | NO_STORAGE     | State persistence              |
 * | 4     | NO_CONFIG      | Config fetch                   |
 * | 5     | DISABLED       | SDK initialization             |
 */
enum class MuteMode(val level: Int) {
    /**
     * Level values are persisted and may come from the backend, so renumbering changes the meaning
     * of stored data.
     */
    OFF(0),
    NO_NETWORK(1),
    NO_CAMPAIGNS(2),
    NO_STORAGE(3),
    NO_CONFIG(4),
    DISABLED(5);

    /** Returns true if backend requests are allowed at this mute level. */
    val isNetworkEnabled: Boolean get() = level < 1

    /** Returns true if campaign decisions and UI are allowed at this mute level. */
    fun isCampaignsEnabled(): Boolean = level < 2

    /** Returns true if state persistence is allowed at this mute level. */
    val isStorageEnabled: Boolean get() = level < 3

    /** Returns true if config fetch from backend is allowed at this mute level. */
    fun isConfigFetchEnabled(): Boolean = level < 4

    /** Returns true if SDK initialization is allowed at this mute level. */
    val isInitEnabled: Boolean get() = level < 5

    companion object {
        /**
         * Converts an integer level to the corresponding MuteMode.
         *
         * Levels outside 0-5 default to OFF.
         *
         * @param level Mute level from backend or stored state
         * @return Corresponding MuteMode, or OFF if level is out of range
         */
        fun fromLevel(level: Int): MuteMode =
            entries.find { it.level == level } ?: OFF
    }
}
