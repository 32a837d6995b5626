package tools.amply.sdk.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the app's activities and turns them into [SessionEvent] codes: STARTED when the first
 * activity starts, MAY_STOP when the resumed activity pauses, MERGED when one resumes again while
 * the app stayed in the foreground, and STOPPED when the last activity stops.
 */
class PlatformSessionTracker : SessionTracker, Application.ActivityLifecycleCallbacks {
    /**
     * A StateFlow drops repeated equal values and may skip codes a slow collector has not read
     * yet.
     */
    private val state = MutableStateFlow(SessionEvent.INITIAL)
    private var startedActivities = 0

    /** The activity in the resumed state, or null while none is. */
    var resumedActivity: Activity? = null
        private set

    /** The activity most recently started while the app is in the foreground. */
    var foregroundActivity: Activity? = null
        private set

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun state(): StateFlow<Int> = state.asStateFlow()

    override fun onActivityStarted(activity: Activity) {
        foregroundActivity = activity
        // Post-increment: only the 0 to 1 transition emits STARTED.
        if (startedActivities++ == 0) state.value = SessionEvent.STARTED
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
        // Only a pause followed by a resume merges; the first resume after STARTED changes
        // nothing.
        if (state.value == SessionEvent.MAY_STOP) state.value = SessionEvent.MERGED
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only if the pausing activity is the one recorded, so a late pause cannot drop a
        // newer one.
        if (resumedActivity === activity) resumedActivity = null
        state.value = SessionEvent.MAY_STOP
    }

    override fun onActivityStopped(activity: Activity) {
        // Guards against a stop with no counted start, such as an activity started before init, so
        // the count never goes negative.
        if (startedActivities > 0 && --startedActivities == 0) {
            foregroundActivity = null
            state.value = SessionEvent.STOPPED
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (foregroundActivity === activity) foregroundActivity = null
    }
}
