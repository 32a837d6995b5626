package tools.amply.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tools.amply.sdk.config.amplyConfig
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.datastore.dataStoreCache

/**
 * Does the host app's part under Robolectric: what a merged manifest would set up, the process
 * singletons reset, an activity to start and stop, and a small backend on 127.0.0.1.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TestHost(debuggable: Boolean = false) {
    /**
     * A single Application per test; the process singletons reset below are what would otherwise
     * carry state into the next test.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    val backend = TestBackend()
    private var activity: ActivityController<Activity>? = null

    init {
        // These resets must come before any Amply is built, or it could pick up muting, logging or
        // cached storage from an earlier test.
        MuteManager.reset()
        Logger.reset()
        dataStoreCache.clear()
        val metaData = Bundle().apply {
            // This is the Play services version entry that a merged manifest adds, which
            // GoogleApiAvailabilityLight checks.
            putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        }
        app.applicationInfo.metaData = metaData
        // The package manager keeps its own copy of the application info, so the metadata is set
        // there too.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // This calls the internal initializer by its mangled name, so the process lifecycle tracks
        // this app's activities.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    fun amply(secret: String = TestBackend.SECRET): Amply = Amply(amplyConfig {
        api {
            appId = "test-app"
            apiKeyPublic = TestBackend.PUBLIC_KEY
            apiKeySecret = secret
        }
        network {
            // Both base URLs point at the local backend, so the configuration fetch and the
            // uploads both reach it.
            configBaseUrl = backend.url
            backendBaseUrl = backend.url
        }
    }, app)

    /**
     * Starts the SDK as an app does, with [config] served as the configuration and [listener] set:
     * an activity comes to the foreground and the configuration is fetched.
     */
    fun start(listener: RecordingListener, config: String? = null, setUp: (Amply) -> Unit = {}): Amply {
        // With null, the backend keeps its current configuration; if none was ever set, the fetch
        // gets 404.
        config?.let { backend.config = it }
        val amply = amply()
        amply.setSystemEventsListener(listener)
        // The listener and setUp come before foreground(), so they see the events of the first
        // start and the fetch.
        setUp(amply)
        foreground()
        await(message = "the configuration") { "ConfigFetchFinished" in listener.names }
        return amply
    }

    /** The activity started last, while the app is in the foreground. */
    val currentActivity: Activity? get() = activity?.get()

    /**
     * setup() creates, starts and resumes the activity; the controller is kept for background().
     */
    fun foreground(): Activity = Robolectric.buildActivity(Activity::class.java).setup().also { activity = it }.get()

    /** Stops the started activity, so the app goes to the background. */
    fun background() {
        activity?.pause()?.stop()
        activity = null
        // ProcessLifecycleOwner reports the stop only after its 700 ms pause delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The deadline is wall-clock time; the default of 10 000 ms gives 10 s.
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $message" }
            idle()
            // The pause gives off-main-thread work time to progress between looper runs.
            Thread.sleep(20)
        }
        // This runs the tasks posted by whatever made the condition true.
        idle()
    }

    /** Runs a suspending call off the main thread while the main looper keeps running. */
    fun <T> call(block: suspend () -> T): T {
        // The block runs on IO, so anything it waits for on the main looper still runs while this
        // thread drives await.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        await(message = "the call to return") { result.isCompleted }
        // If block threw, getCompleted rethrows its exception.
        return result.getCompleted()
    }

    /** Leaves the process lifecycle in the background for the next test, and stops the backend. */
    fun close() {
        background()
        backend.stop()
    }
}

/** Records the system events it receives, in order. */
class RecordingListener : SystemEventsListener {
    val events = CopyOnWriteArrayList<EventInterface>()
    val names: List<String> get() = events.map { it.name }
    override fun onEvent(event: EventInterface) {
        events.add(event)
    }
}

/** A small backend on 127.0.0.1 that serves one configuration and records every request. */
class TestBackend {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    @Volatile var config: String? = null
    /** The status the next session uploads get. */
    @Volatile var uploadStatus = 200
    /**
     * Port 0 takes any free port, and backlog 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val uploads: List<Request> get() = requests.filter { it.path == "/api/v1/session" }

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // Header names are lowercased, and only the first value of each is kept.
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            requests.add(Request(exchange.requestMethod, exchange.requestURI.path, headers, body))
            val (status, reply) = when (exchange.requestURI.path) {
                "/json/$PUBLIC_KEY.json" -> config?.let { 200 to it } ?: (404 to "{}")
                "/api/v1/session" -> uploadStatus to "{}"
                else -> 404 to "{}"
            }
            val bytes = reply.encodeToByteArray()
            // The length is the byte count of the UTF-8 reply, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val PUBLIC_KEY = "test-public"
        const val SECRET = "test-secret"
    }
}
