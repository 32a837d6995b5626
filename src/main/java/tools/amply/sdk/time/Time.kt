/*
 * Process-wide holder whose now() delegates to the assigned manager and fails until one is set.
 */
package tools.amply.sdk.time

object Time {
    lateinit var manager: TimeSyncManagerInterface

    suspend fun now() : Long {
        if (::manager.isInitialized.not()) throw IllegalStateException("TimeSyncManagerInterface is not initialized")

        return manager.now()
    }
}
