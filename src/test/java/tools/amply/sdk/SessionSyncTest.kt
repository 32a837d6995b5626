/*
 * Tests how sessions and events reach the backend. The cases cover signed batch uploads, resending
 * after a failed upload, flushing on background, muting from the config or a local override, the
 * success rules of ApiClient.updateSession, and SessionStorage queries. uploadWith waits for the
 * first upload whose sessions contain a named event, using json and eventNames to parse recorded
 * bodies. hmac recomputes the signature as lowercase hex HMAC-SHA256 with the shared secret, for
 * comparison with the x-signature header. The last two tests drive ApiClient and SessionStorage
 * directly, one of them against a raw socket server.
 */
package tools.amply.sdk

import java.net.InetAddress
import java.net.ServerSocket
import javax.crypto.Mac
import kotlin.concurrent.thread
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.core.MuteMode
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventType
import tools.amply.sdk.network.ApiClient
import tools.amply.sdk.network.UpdateSessionResult
import tools.amply.sdk.security.SecurityManager
import tools.amply.sdk.session.remote.DeviceDto
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.session.remote.UserDto
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider

@RunWith(RobolectricTestRunner::class)
class SessionSyncTest {
    private val host = TestHost()
    private val listener = RecordingListener()

    @After
    fun tearDown() = host.close()

    private fun start() = host.start(listener)

    private fun uploadWith(event: String, timeoutMs: Long = 15_000): TestBackend.Request {
        // Uploads without the event may come first, so the condition is rechecked until one
        // carries it.
        host.await(timeoutMs, "an upload with $event") { host.backend.uploads.any { event in eventNames(it) } }
        return host.backend.uploads.first { event in eventNames(it) }
    }

    private fun json(request: TestBackend.Request) = Json.parseToJsonElement(request.body).jsonObject

    /**
     * Flattens the events of every session in the body into a single list of names.
     */
    private fun eventNames(request: TestBackend.Request) = json(request)["sessions"]!!.jsonArray
        .flatMap { it.jsonObject["events"]!!.jsonArray }.map { it.jsonObject["name"]!!.jsonPrimitive.content }

    private fun hmac(data: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(TestBackend.SECRET.toByteArray(), "HmacSHA256"))
        // Formatting a negative Byte with %02x yields its unsigned two-digit form, so every byte
        // becomes exactly two hex characters.
        doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun aTrackedEventArrivesInASignedBatchUpload() {
        val amply = start()
        amply.setUserId("user-1")
        amply.track("purchase", mapOf("price" to 9.99, "sku" to "pro"))

        val upload = uploadWith("purchase")

        assertEquals(TestBackend.PUBLIC_KEY, upload.headers["x-api-key"])
        assertNotNull(upload.headers["x-request-id"])
        val timestamp = upload.headers.getValue("x-timestamp")
        // The signed string joins the method, the full session URL, the exact body and the
        // x-timestamp value, with no separators.
        assertEquals(hmac("POST${host.backend.url}/api/v1/session${upload.body}$timestamp"), upload.headers["x-signature"])
        val body = json(upload)
        assertEquals("user-1", body["user"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals("android", body["device"]!!.jsonObject["properties"]!!.jsonObject["platform"]!!.jsonPrimitive.content)
        val session = body["sessions"]!!.jsonArray.single().jsonObject
        // The first session gets global number 1.
        assertEquals(1, session["number"]!!.jsonObject["global"]!!.jsonPrimitive.int)
        val purchase = session["events"]!!.jsonArray.map { it.jsonObject }.single { it["name"]!!.jsonPrimitive.content == "purchase" }
        assertEquals("custom", purchase["type"]!!.jsonPrimitive.content)
        assertTrue(purchase.keys.containsAll(listOf("id", "params", "timestamp", "date")))
        // Params are sent as name and value pairs, with the price kept as 9.99.
        assertTrue(purchase["params"].toString().contains("""{"name":"price","value":9.99}"""))
    }

    @Test
    fun aFailedUploadIsSentAgainAndOnlyThenMarkedReported() {
        // Every upload fails with 500 until the status is switched back.
        host.backend.uploadStatus = 500
        val amply = start()
        amply.track("purchase")
        uploadWith("purchase")

        host.backend.uploadStatus = 200
        // The event must be sent again after the failure, and the longer wait leaves room for that
        // resend.
        host.await(15_000, "a second upload with the event") { host.backend.uploads.count { "purchase" in eventNames(it) } >= 2 }
        Thread.sleep(1_000)
        host.background()
        // Once reported, the event must not be sent again, so the final flush on background
        // carries no purchase.
        host.await(message = "the final flush") { host.backend.uploads.last().let { "purchase" !in eventNames(it) } }
    }

    @Test
    fun goingToTheBackgroundStopsTheSessionAndFlushes() {
        val amply = start()
        amply.track("checkout")

        host.background()

        // The flushed session must carry a finishDate, while no SessionFinished system event is
        // recorded.
        val session = json(uploadWith("checkout", 5_000))["sessions"]!!.jsonArray.single().jsonObject
        assertNotNull("the session is closed", session["finishDate"])
        assertTrue("SessionFinished" !in listener.names)
    }

    @Test
    fun aMuteLevelFromTheConfigurationStopsUploadsAndPersists() {
        // A mute value of 1 in settings is expected to give NO_NETWORK, as the next assertion
        // checks.
        host.backend.config = """{"settings": {"mute": 1}, "campaigns": []}"""
        val amply = start()
        assertEquals(MuteMode.NO_NETWORK, MuteManager.mode)
        Thread.sleep(1_000) // a batch that started before the configuration arrived may still land
        // The baseline is taken after the pause, and no upload may follow it.
        val uploads = host.backend.uploads.size

        amply.track("purchase")
        host.background()
        Thread.sleep(1_000)

        assertEquals(uploads, host.backend.uploads.size)
        // Resetting and reinitializing from the local store shows the mode was persisted, not only
        // held in memory.
        MuteManager.reset()
        host.call { MuteManager.initialize(tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider(host.app)) }
        assertEquals(MuteMode.NO_NETWORK, MuteManager.mode)
    }

    @Test
    fun aLocalOverrideBeforeStartDisablesTheSdk() {
        // Set before host.amply(), so the SDK starts disabled: no request at all, not even the
        // config fetch, and no system events.
        MuteManager.setLocalOverride(MuteMode.DISABLED)
        val amply = host.amply()
        amply.setSystemEventsListener(listener)
        host.foreground()
        amply.track("purchase")
        Thread.sleep(500)
        host.idle()

        assertTrue(host.backend.requests.isEmpty())
        assertTrue(listener.events.isEmpty())
    }

    @Test
    fun onlyA2xxAnswerWithADateHeaderIsASuccess() {
        // Built directly against the test backend, without starting the SDK.
        val config = AmplyConfig("app", TestBackend.PUBLIC_KEY, TestBackend.SECRET, backendBaseUrl = host.backend.url)
        val client = ApiClient(config, SecurityManager(config))
        val request = SessionRequestDto(UserDto(null, emptyList()), DeviceDto("device", JsonObject(emptyMap())), emptyList())

        val success = client.updateSession(request)
        assertTrue(success is UpdateSessionResult.Success)
        // On success, serverTimeMs comes from the response's Date header and must be within 5 s of
        // local time.
        assertTrue(Math.abs((success as UpdateSessionResult.Success).serverTimeMs - System.currentTimeMillis()) < 5_000)

        host.backend.uploadStatus = 500
        // A 500 answer is an Error, but it still carries the server time.
        assertTrue((client.updateSession(request) as UpdateSessionResult.Error).serverTimeMs != null)

        host.backend.stop()
        // With no server reachable there is no time to report, so the error carries null.
        assertEquals(UpdateSessionResult.Error(null), client.updateSession(request))

        val noDate = AmplyConfig("app", TestBackend.PUBLIC_KEY, TestBackend.SECRET, backendBaseUrl = answerOnceWithoutDate())
        // A 200 answer without a Date header is still an Error, with no time.
        assertEquals(UpdateSessionResult.Error(null), ApiClient(noDate, SecurityManager(noDate)).updateSession(request))
    }

    /** A server that answers one request with 200 and no Date header, which HttpServer always sends. */
    private fun answerOnceWithoutDate(): String {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices because only one
        // connection is served.
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            socket.use { server ->
                server.accept().use { client ->
                    val input = client.getInputStream().bufferedReader()
                    // Reads header lines up to the blank line and takes Content-Length from them,
                    // defaulting to 0.
                    val length = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                        .firstOrNull { it.startsWith("content-length:", ignoreCase = true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                    // Drains that many body characters before writing the reply.
                    repeat(length) { input.read() }
                    // The fixed reply has status 200, a two-byte body and no Date header.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
                }
            }
        }
        // Returns at once, while the thread closes the socket after its single exchange.
        return "http://127.0.0.1:${socket.localPort}"
    }

    @Test
    fun theStoreFindsItsRowsAndStopsOnlyOldSessions() {
        // Opens the app database directly to exercise SessionStorage without the SDK.
        val database = getAppDatabase(PlatformDatabaseBuilderProvider(host.app).provide())
        val storage = SessionStorage(database)
        host.call {
            assertNull("no version before the first session", storage.getFirstVersion())
            storage.startSession()
            val first = storage.currentSessionId!!
            val saved = storage.saveEvent(Event("purchase", properties = mapOf("price" to 1), type = EventType.CUSTOM))
            // The price 1 is stored as a single attribute row with a long value.
            assertEquals(1L, database.eventDao().getEventWithAttributesById(saved.id)!!.attributes.single().longValue)
            storage.startSession()
            val current = storage.currentSessionId!!

            // After this call only the current session is listed as not reported, and the earlier
            // session no longer is.
            storage.stopAllNotReportedSessions()

            assertEquals(listOf(current), storage.getNotReportedSessions().map { it.session.id })
            assertNull(storage.getNotReportedSessions().find { it.session.id == first })
        }
    }
}
