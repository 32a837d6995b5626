package tools.amply.sdk.time

/**
 * Implementations return epoch milliseconds adjusted by a server clock offset.
 */
interface TimeSyncManagerInterface {
    /**
     * Get current time
     * Optimistic time based on clock offset if it's possible to calculate
     */
    suspend fun now(): Long

    /**
     * Sync internal clock with the given server time
     * @param serverTimeMs time provided by a server
     */
    suspend fun sync(serverTimeMs: Long)
}
