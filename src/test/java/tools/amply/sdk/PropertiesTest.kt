/*
 * Tests custom properties, the user id, data-set snapshots, recent events, queued system events
 * and log filtering through the public SDK API. Property writes are awaited through
 * CustomPropertyChanged counts before values are read back with host.call. changes() returns the
 * properties of each change event, which carry key, oldValue and, unless the key was removed,
 * newValue. Several tests add a fixed pause after waiting, so that any extra, unexpected event
 * would already be counted when they assert.
 */
package tools.amply.sdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.core.DateTimeValue
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel

@RunWith(RobolectricTestRunner::class)
class PropertiesTest {
    private val host = TestHost()
    private val listener = RecordingListener()

    @After
    fun tearDown() = host.close()

    private fun start() = host.start(listener)

    private fun changes() = listener.events.filter { it.name == "CustomPropertyChanged" }.map { it.properties }

    private fun awaitChanges(count: Int) = host.await(message = "$count property changes") { changes().size >= count }

    @Test
    fun customPropertiesArePersistedAndEachChangeIsReported() {
        val amply = start()
        amply.setCustomProperty("plan", "pro")
        // One call with two keys must report two changes, bringing the total to three.
        amply.setCustomProperties(mapOf("age" to 30, "signup" to DateTimeValue(1_700_000_000_000)))
        awaitChanges(3)

        assertEquals("pro", host.call { amply.getCustomProperty("plan") })
        assertEquals(30, host.call { amply.getCustomProperty("age") })
        // A DateTimeValue is read back as its epoch milliseconds, a plain Long.
        assertEquals(1_700_000_000_000, host.call { amply.getCustomProperty("signup") })
        assertEquals(mapOf("plan" to "pro", "age" to 30, "signup" to 1_700_000_000_000), host.call { amply.getDataSetSnapshot(DataSetType.Custom) })

        amply.removeCustomProperty("plan")
        awaitChanges(4)
        assertNull(host.call { amply.getCustomProperty("plan") })
        val removal = changes().last()
        assertEquals("plan", removal["key"])
        assertEquals("pro", removal["oldValue"])
        // A removal reports the old value and leaves newValue out of the properties entirely.
        assertTrue("newValue" !in removal)
    }

    @Test
    fun invalidPropertiesAreRefusedWhileValidOnesAreWritten() {
        val amply = start()
        val errors = mutableListOf<LogEntry>()
        amply.setLogLevel(LogLevel.ERROR)
        amply.setLogListener { errors.add(it) }

        // Only the last entry is valid. A 33-character key, a 256-character value and a list are
        // each refused with an error, while 32 and 255 characters are accepted.
        amply.setCustomProperties(mapOf(
            "k".repeat(33) to "long key",
            "long_value" to "v".repeat(256),
            "list" to listOf(1, 2),
            "k".repeat(32) to "v".repeat(255),
        ))
        awaitChanges(1)
        // The pause lets any late change or error arrive before the counts are checked.
        Thread.sleep(200)

        assertEquals(listOf("k".repeat(32)), changes().map { it["key"] })
        assertEquals(3, errors.count { it.category == "custom_properties" })
    }

    @Test
    fun onlyARealChangeIsReportedAndClearingReportsEveryKey() {
        val amply = start()
        amply.setCustomProperty("plan", "pro")
        // Setting the same value again is not a change and must not be reported.
        amply.setCustomProperty("plan", "pro")
        amply.setCustomProperty("level", 3)
        awaitChanges(2)
        Thread.sleep(300)
        assertEquals(setOf("plan", "level"), changes().map { it["key"] }.toSet())
        assertEquals(2, changes().size)

        // Clearing reports one change for each existing key, two here, for four changes in total.
        amply.clearCustomProperties()
        awaitChanges(4)
        Thread.sleep(300)
        assertEquals(setOf("plan", "level"), changes().drop(2).map { it["key"] }.toSet())
        assertEquals(4, changes().size)
        assertEquals(emptyMap<String, Any>(), host.call { amply.getDataSetSnapshot(DataSetType.Custom) })
    }

    @Test
    fun theUserIdIsSentUntilItIsRemoved() {
        val amply = start()
        amply.setUserId("user-1")
        Thread.sleep(300)
        val before = host.backend.uploads.size
        host.background()
        host.await(message = "the first upload") { host.backend.uploads.size > before }
        // Reads user.id from the latest upload body each time it is called.
        val user = { Json.parseToJsonElement(host.backend.uploads.last().body).jsonObject["user"]!!.jsonObject["id"] }
        assertEquals("user-1", user().toString().trim('"'))

        // Passing null removes the user id, and the next upload carries a JSON null for it.
        amply.setUserId(null)
        Thread.sleep(300)
        val sent = host.backend.uploads.size
        // The test relies on a foreground-then-background cycle to produce another upload.
        host.foreground()
        host.background()
        host.await(message = "the second upload") { host.backend.uploads.size > sent }
        assertEquals(JsonNull, user())
    }

    @Test
    fun snapshotsDescribeTheDataSetsRulesSee() {
        val amply = start()
        amply.track("view", mapOf("screen" to "home"))
        amply.track("view", mapOf("screen" to "home"))
        host.await(message = "the events") { listener.names.count { it == "EventTriggered" } == 2 }

        val device = host.call { amply.getDataSetSnapshot(DataSetType.Device) }
        assertEquals("android", device["platform"])
        assertTrue(device["nowTs"] is Long)
        // The session counter is 1 in the first session.
        assertEquals(mapOf("counter" to 1), host.call { amply.getDataSetSnapshot(DataSetType.Session) })
        val triggered = host.call {
            // SESSION counting with no param filters and the name view counts both views tracked
            // in this session.
            amply.getDataSetSnapshot(DataSetType.TriggeredEvent(DataSetType.TriggeredEvent.CountStrategy.SESSION, emptyList(), "view"))
        }
        assertEquals(2, triggered["counter"])
        assertTrue(triggered["lastTriggeredTs"] is Long)
        // The events data set lists tracked events with a counter, and the view entry must show 2.
        val events = host.call { amply.getDataSetSnapshot(DataSetType.Events()) }["data"] as List<*>
        assertTrue(events.any { (it as Map<*, *>)["name"] == "view" && it["counter"] == 2 })
    }

    @Test
    fun recentEventsComeNewestFirst() {
        val amply = start()
        listOf("first", "second", "third").forEach {
            amply.track(it)
            // The short pause spaces out the timestamps, so the newest-first order does not rest
            // on ties.
            Thread.sleep(20)
        }
        host.await(message = "the events") { listener.names.count { it == "EventTriggered" } == 3 }

        // Asking for two drops the oldest event, first.
        val recent = host.call { amply.getRecentEvents(2) }

        assertEquals(listOf("third", "second"), recent.map { it.name })
        assertTrue(recent[0].timestamp >= recent[1].timestamp)
    }

    @Test
    fun systemEventsRecordedBeforeAListenerIsSetReachItInOrder() {
        // No listener is set yet, so system events from startup and the manual AppOpened must be
        // held and delivered in order once a listener is set.
        val amply = host.amply()
        host.foreground()
        host.await(message = "the configuration fetch") { host.backend.requests.isNotEmpty() }
        // Extra time for ConfigFetchFinished to be emitted after the request is seen.
        Thread.sleep(500)
        amply.trackSystemEvent("AppOpened", mapOf("source" to "test"))
        Thread.sleep(300)

        amply.setSystemEventsListener(listener)
        host.await(message = "the queued events") { "AppOpened" in listener.names }

        val names = listener.names
        assertTrue(names.indexOf("SdkInitialized") < names.indexOf("ConfigFetchFinished"))
        assertTrue(names.indexOf("ConfigFetchFinished") < names.indexOf("AppOpened"))
        assertEquals("test", listener.events.first { it.name == "AppOpened" }.properties["source"])
    }

    @Test
    fun theLogLevelFiltersWhatReachesTheListener() {
        val amply = host.amply()
        val log = mutableListOf<LogEntry>()
        amply.setLogListener { log.add(it) }

        // Levels can be set by name; at warn, info is hidden while warn gets through.
        amply.setLogLevel("warn")
        assertEquals(LogLevel.WARN, amply.getLogLevel())
        tools.amply.sdk.logging.Logger.info("sdk", "hidden")
        tools.amply.sdk.logging.Logger.warn("sdk", "shown")
        assertEquals(listOf("shown"), log.map { it.message })

        amply.setLogLevel("verbose")
        // An unrecognized name such as verbose results in LogLevel.NONE.
        assertEquals(LogLevel.NONE, amply.getLogLevel())
    }
}
