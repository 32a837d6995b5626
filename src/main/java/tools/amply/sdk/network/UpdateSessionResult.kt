package tools.amply.sdk.network

/**
 * Outcome of a session upload; an error may still carry the server time it read.
 */
internal sealed class UpdateSessionResult {
    data class Success(val serverTimeMs: Long) : UpdateSessionResult()
    /**
     * Null when the failure came before a server time was read.
     */
    data class Error(val serverTimeMs: Long? = null) : UpdateSessionResult()
}
