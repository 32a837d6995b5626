package tools.amply.sdk.core

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground-aware wall-clock: [awaitElapsedForegroundMs] returns once `ms` **elapsed** of
 * foreground time have passed. A transition to background pauses the accounting; when the app
 * returns to foreground, waiting resumes for the remaining foreground budget. Foreground state is
 * tracked at process level through `ProcessLifecycleOwner`.
 *
 * The `ProcessLifecycleOwner` observer is **lazily registered on first use** and, if registering
 * it fails, the wait **degrades to a plain wall-clock timeout** rather than crashing.
 */
class ForegroundClock {
    /** Current foreground state; read by the wait loop and updated by the lifecycle observer. */
    internal val foreground = MutableStateFlow(true)
    private var observerRegistered = false
    /**
     * Once false, registration is never retried and every wait becomes a plain delay.
     */
    private var lifecycleAvailable = true

    private suspend fun ensureObserver() {
        if (observerRegistered || !lifecycleAvailable) return
        try {
            // Lifecycle observers must be added on the main thread.
            withContext(Dispatchers.Main.immediate) {
                val owner = ProcessLifecycleOwner.get()
                // Seed from the current state, since the observer only reports later transitions;
                // without this a start in background would count as foreground.
                foreground.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) { foreground.value = true }
                    override fun onStop(owner: LifecycleOwner) { foreground.value = false }
                })
                observerRegistered = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Lifecycle tracking unavailable — remember, and degrade to a wall-clock wait.
            lifecycleAvailable = false
        }
    }

    suspend fun awaitElapsedForegroundMs(ms: Long) {
        ensureObserver()
        if (!lifecycleAvailable) {
            delay(ms)
            return
        }
        var remaining = ms
        while (remaining > 0) {
            // Suspend until foreground (free if we are), then race the rest of the budget
            // against a background transition. A background start before `remaining` elapses
            // restarts the loop; either way we only ever count foreground time.
            foreground.first { it }
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // measured spans stay monotonic.
            val started = SystemClock.elapsedRealtime()
            // The timeout returns null, so only a background transition yields true and triggers
            // another pass.
            val backgrounded = withTimeoutOrNull(remaining) {
                foreground.first { !it }
                true
            } == true
            // Subtract the time actually spent, foreground only; a timeout may land slightly past
            // `remaining`, driving it to zero or below, which ends the loop.
            remaining -= (SystemClock.elapsedRealtime() - started)
            if (!backgrounded) break
        }
    }
}
