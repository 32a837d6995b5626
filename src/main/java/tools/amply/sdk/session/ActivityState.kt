/*
 * Integer codes for activity lifecycle states, kept at runtime, with start-side states in the 100s
 * and stop-side states in the 200s.
 */
package tools.amply.sdk.session

@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityState {
    companion object {
        const val CREATED = 100
        const val STARTED = 101
        const val RESUMED = 102
        const val PAUSED = 200
        const val STOPPED = 201
        const val DESTROYED = 202
    }
}
