/*
 * Declares five Int session-event codes as a source-retained IntDef, so lint checks annotated Int
 * values against them.
 */
package tools.amply.sdk.session

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    SessionEvent.INITIAL,
    SessionEvent.STARTED,
    SessionEvent.MAY_STOP,
    SessionEvent.MERGED,
    SessionEvent.STOPPED
)
annotation class SessionEvent {

    companion object {
        const val INITIAL = 1
        const val STARTED = 101
        /**
         * MAY_STOP, MERGED and STOPPED sit in the 200s, apart from INITIAL and STARTED.
         */
        const val MAY_STOP = 200
        const val MERGED = 201
        const val STOPPED = 202
    }
}
