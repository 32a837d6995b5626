/*
 * Launches the Play Core in-app review flow on an activity supplied by the session tracker.
 * execute takes the resumed activity, or the foreground one if none is resumed. When it is called
 * off the main thread, it posts the launch to mainHandler and holds the activity only weakly until
 * the posted block runs. launchRateReview then branches on the app's debuggable flag: debuggable
 * builds show an informational dialog and run the fake manager, while other builds create the real
 * manager. Both paths share requestReviewFlow, which requests review info, launches the flow, and
 * only logs the outcome.
 */
package tools.amply.sdk.actions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import java.lang.ref.WeakReference
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

/**
 * Android action which drives the Play Core in-app review flow.
 *
 * The review dialog is hosted by the resumed (or otherwise foreground) activity; if none is available the
 * action is skipped.
 *
 * On debuggable builds a debug dialog is shown and [FakeReviewManager] is used instead of the real Play review flow.
 */
class PlatformRateReviewAction(
    override val id: String,
    override val rules: RuleInterface?,
    override val dataSets: List<DataSetType>,
    override val data: Map<String, Any>,
    private val sessionTracker: PlatformSessionTracker,
    private val context: Context,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : Action {

    override val type: ActionType = ActionType.RATE_REVIEW

    override fun execute(context: ActionContext) {
        // The resumed activity is preferred, and the foreground activity is the fallback when
        // nothing is resumed; with neither, the action is skipped.
        val hostActivity = sessionTracker.resumedActivity ?: sessionTracker.foregroundActivity

        if (hostActivity == null) {
            Log.w(TAG, "Skipping rate review action: no foreground activity available.")
            return
        }

        // The review flow and the dialog touch UI, so they run directly only when already on the
        // main thread; otherwise the work is posted to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            launchRateReview(hostActivity)
        } else {
            // A weak reference lets the activity be collected if it is destroyed before the posted
            // block runs; in that case the block is skipped with a warning.
            val activityRef = WeakReference(hostActivity)
            mainHandler.post {
                val activity = activityRef.get()
                if (activity == null) {
                    Log.w(TAG, "Skipping rate review action: host activity became unavailable.")
                } else {
                    launchRateReview(activity)
                }
            }
        }
    }

    private fun launchRateReview(host: Activity) {
        // This uses the constructor's Context, because execute's ActionContext parameter shadows
        // it only inside execute.
        val isDebuggable = isDebuggable(context.applicationInfo)

        // Use FakeReviewManager in debuggable builds
        if (isDebuggable) {
            Log.i(TAG, "Using FakeReviewManager (debuggable build)")
            showDebugRateReviewDialog(host)
            // The dialog and the fake flow start together; neither waits for the dialog's buttons,
            // which only dismiss it.
            launchFakeReview(host)
            return
        }

        // Any exception from creating the manager is caught and only logged, so the action ends
        // without showing a review.
        val creationResult = runCatching {
            Log.i(TAG, "Requesting rate review flow for ${host::class.java.simpleName}")
            ReviewManagerFactory.create(context)
        }

        creationResult
            .onSuccess { reviewManager ->
                requestReviewFlow(reviewManager, host)
            }
            .onFailure { throwable ->
                Log.e(TAG, "Unable to create review manager", throwable)
            }
    }

    private fun requestReviewFlow(manager: ReviewManager, host: Activity) {
        val reviewInfoRequest = manager.requestReviewFlow()
        // Passing host scopes the listener to that activity, so it is removed when the activity
        // stops, and a late result is then dropped.
        reviewInfoRequest.addOnCompleteListener(host) { reviewInfoTask ->
            if (!reviewInfoTask.isSuccessful) {
                val error = reviewInfoTask.exception
                Log.w(TAG, "Rate review info request failed: ${error?.message}")
                return@addOnCompleteListener
            }

            val reviewInfo = reviewInfoTask.result
            Log.i(TAG, "Rate review info received, launching dialog")
            // launchReviewFlow needs the ReviewInfo from a successful request, so it starts only
            // inside that task's listener; a failed request ends the action after a warning.
            val flow = manager.launchReviewFlow(host, reviewInfo)
            flow.addOnCompleteListener(host) { flowTask ->
                if (flowTask.isSuccessful) {
                    Log.i(TAG, "Rate review flow completed successfully")
                } else {
                    val error = flowTask.exception
                    Log.w(TAG, "Rate review flow finished with error: ${error?.message}")
                }
            }
        }
    }

    private fun launchFakeReview(host: Activity) {
        Log.i(TAG, "Falling back to FakeReviewManager for debugging")
        val fakeManager = FakeReviewManager(context)
        requestReviewFlow(fakeManager, host)
    }

    private fun showDebugRateReviewDialog(host: Activity) {
        // A finishing activity is not used to host a new dialog, so the dialog is skipped here;
        // launchFakeReview still runs afterwards.
        if (host.isFinishing) {
            Log.w(TAG, "Skipping debug rate review dialog: host activity is finishing.")
            return
        }

        AlertDialog.Builder(host)
            .setTitle("Rate review (debug)")
            .setMessage(
                buildString {
                    append("Play Store review UI is not available in this environment.\n\n")
                    append("Showing the fake review flow because the application is running a debuggable build. ")
                    append("Continue to simulate a successful submission.")
                }
            )
            .setPositiveButton("Continue") { dialog, _ ->
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * For example, when flags include FLAG_DEBUGGABLE (value 2), the AND is nonzero and the result
     * is true.
     */
    private fun isDebuggable(applicationInfo: ApplicationInfo): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private companion object {
        private const val TAG = "AmplyRateReview"
    }
}
