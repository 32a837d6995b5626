package tools.amply.sdk.session

/**
 * States a local session passes through, from EMPTY until FINISHED, when it is sent.
 */
enum class AmSessionState {
    /**
     * Empty local session
     */
    EMPTY,

    /**
     * Local session recovering for current user
     */
    INITIALIZATION,

    /**
     * Local session created
     */
    READY,

    /**
     * Tracked activity outside the local session
     */
    ACTIVATED,

    /**
     * State when session should be sent to server
     */
    FINISHED,
}
