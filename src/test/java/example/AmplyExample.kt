/*
 * Drives the SDK end to end the way a host app would, under Robolectric. It prepares the
 * application, builds Amply against a backend URL, registers listeners and a gate, then starts an
 * activity so a session begins. Progress is signalled through the shared done set: listeners and a
 * background coroutine add names to it, and waitFor pumps the main looper until a name appears.
 * The steps run in order: config fetch; user data, custom properties and tracking; gated tracking
 * and snapshots on an IO coroutine; then pausing and stopping the activity and waiting for the
 * session flush.
 */
package example

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.common.GoogleApiAvailabilityLight
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.amply.sdk.Amply
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.CampaignResolution
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.config.amplyConfig
import tools.amply.sdk.core.DateTimeValue
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.LogLevel

/**
 * The host app's part, run under Robolectric against the backend stand-in (see README):
 * `mvn -q test -Dtest=AmplyExample` with -Damply.backend, -Damply.key and -Damply.secret to change
 * the defaults below.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class AmplyExample {
    /**
     * Read from -Damply.backend when given; used as both the config and the backend base URL.
     */
    private val backend = System.getProperty("amply.backend", "http://127.0.0.1:8787")
    /**
     * Listeners and the IO coroutine add to this set while the test thread reads it, so it must be
     * concurrent.
     */
    private val done: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    @Test
    fun run() {
        // What the app's merged manifest would do: start the process lifecycle, declare Play services.
        val app = RuntimeEnvironment.getApplication()
        // Reflection reaches the library's non-public init method by its exact name; if that name
        // differs, getMethod throws and the test fails here.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        app.applicationInfo.metaData = Bundle().apply {
            putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        }

        val amply = Amply(amplyConfig {
            api {
                appId = "example-app"
                apiKeyPublic = System.getProperty("amply.key", "example-public")
                apiKeySecret = System.getProperty("amply.secret", "example-secret")
            }
            network { configBaseUrl = backend; backendBaseUrl = backend }
        }, app)
        amply.setLogLevel(LogLevel.INFO)
        // The flush step is detected from log text, so it depends on a message that starts with
        // "Session stopped".
        amply.setLogListener { if (it.message.startsWith("Session stopped")) done += "flush" }
        amply.setSystemEventsListener(object : SystemEventsListener {
            override fun onEvent(event: EventInterface) {
                println("system event: ${event.name} ${event.properties}")
                // Each system event's name becomes a done marker, so
                // waitFor("ConfigFetchFinished") waits for a system event with exactly that name.
                done += event.name
            }
        })
        amply.registerDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLink(url: String, info: Map<String, Any>): Boolean {
                println("deep link: $url $info")
                return true
            }
        })
        amply.registerGate("exampleapp://paywall", object : CampaignPresenter {
            override fun present(params: Map<String, String>, info: Map<String, Any>, resolution: CampaignResolution) {
                println("paywall presented with $params")
                // Resolves each presentation at once with Completed, without showing any UI.
                resolution.resolve(CampaignResult.Completed)
            }
            override fun dismiss() = println("paywall dismissed")
        })

        // setup() moves the activity through create, start and resume; the session begins from
        // that lifecycle.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("ConfigFetchFinished")

        amply.setUserId("user-42")
        // DateTimeValue carries the date as epoch milliseconds.
        amply.setCustomProperties(mapOf("plan" to "free", "signup" to DateTimeValue(1_700_000_000_000)))
        amply.track("purchase", mapOf("price" to 9.99, "sku" to "coins_100"))
        // trackGated, the snapshots and getRecentEvents are suspend calls, so they run on an IO
        // coroutine while the test thread keeps the main looper moving in waitFor.
        CoroutineScope(Dispatchers.IO).launch {
            println("gate decision: ${amply.trackGated("open_paywall", mapOf("source" to "settings"))}")
            for (type in listOf(DataSetType.Device, DataSetType.User, DataSetType.Custom, DataSetType.Session, DataSetType.Events())) {
                println("snapshot ${type.value}: ${amply.getDataSetSnapshot(type)}")
            }
            println("recent events: ${amply.getRecentEvents(5).map { "${it.name}@${it.timestamp}" }}")
            done += "snapshots"
        }
        waitFor("snapshots")

        // Pausing and then stopping the only activity sends the app to the background, which is
        // expected to end the session and log "Session stopped".
        activity.pause().stop()
        waitFor("flush")
    }

    /** Keeps the main looper running until [name] has happened, for at most 20 s. */
    private fun waitFor(name: String) {
        // The deadline is 20 000 ms after the call.
        val deadline = System.currentTimeMillis() + 20_000
        while (name !in done && System.currentTimeMillis() < deadline) {
            // Runs main-looper work for 50 ms of looper time, then sleeps 50 ms of real time so
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // If the deadline passes first, the test fails with a message naming the backend URL.
        check(name in done) { "$name did not happen: is the backend stand-in running at $backend?" }
    }
}
