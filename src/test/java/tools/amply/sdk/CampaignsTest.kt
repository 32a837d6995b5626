/*
 * Exercises campaign matching and dispatch. Each test starts the SDK against a backend config
 * built from the JSON helpers below, tracks events, and checks which campaigns fired through
 * CampaignShown system events and the deep-link listener. The helpers build one campaign from a
 * triggering rule, its data sets, an optional targeting block and a single action, which is a
 * deepLink by default. Every test syncs on track(): it waits for the event's EventTriggered, then
 * lets the follow-up work settle before assertions run. The cases cover deep-link delivery and
 * fallback, the rate-review debug dialog, the cached config, trigger-event param gates, targeting,
 * event aggregates and rejected rules.
 */
package tools.amply.sdk

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.KEY_EXTRA_DATA
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel

@RunWith(RobolectricTestRunner::class)
class CampaignsTest {
    /**
     * This is a var because the dialog test closes this host and replaces it with a debuggable
     * one.
     */
    private var host = TestHost()
    private val listener = RecordingListener()
    /**
     * Every deep link the registered listener receives, stored as url and info pairs in arrival
     * order.
     */
    private val links = mutableListOf<Pair<String, Map<String, Any>>>()

    @After
    fun tearDown() = host.close()

    /** One campaign whose first action is [action], with the given triggering rule and data sets. */
    private fun campaign(id: String, rule: String, dataSets: String = """["@triggeredEvent"]""", action: String = deepLink(id), targeting: String = "null") =
        """{"id": "$id", "name": "Campaign $id", "targeting": $targeting,
            "triggering": [{"rules": $rule, "dataSets": $dataSets}], "actions": [$action]}"""

    private fun deepLink(id: String) = """{"id": "a-$id", "type": "deepLink", "data": {"url": "app://$id?from=test", "content": {"title": "Hello"}}}"""

    /**
     * A rule that matches when the triggering event's name equals event.
     */
    private fun named(event: String) = """{"==": [{"var": "@triggeredEvent.name"}, "$event"]}"""

    /**
     * With handleLinks false, no deep-link listener is registered, so the SDK is left to open the
     * URL itself.
     */
    private fun start(config: String, handleLinks: Boolean = true) = host.start(listener, config) { amply ->
        if (handleLinks) amply.registerDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLink(url: String, info: Map<String, Any>) = links.add(url to info)
        })
    }

    /**
     * Campaign ids in the order their CampaignShown events were recorded, used to assert both
     * which campaigns fired and how often.
     */
    private fun shown(): List<Any?> = listener.events.filter { it.name == "CampaignShown" }.map { it.properties["campaignId"] }

    /** Tracks [event] and waits until the SDK has handled it (its EventTriggered and activation). */
    private fun track(amply: Amply, event: String, properties: Map<String, Any> = emptyMap()) {
        // Only events recorded after this point count, so an EventTriggered from an earlier track
        // cannot end the wait.
        val before = listener.events.size
        amply.track(event, properties)
        host.await(message = "$event to be handled") { listener.events.drop(before).any { it.name == "EventTriggered" } }
        // The wait ends on EventTriggered alone, so the pause and idle give the activation that
        // follows it time to run before callers assert.
        Thread.sleep(300)
        host.idle()
    }

    @Test
    fun aMatchingEventReachesTheDeepLinkListener() {
        val amply = start("""{"campaigns": [${campaign("offer", named("purchase"))}]}""")

        track(amply, "purchase", mapOf("price" to 9))

        // single() also asserts that exactly one deep link arrived.
        val (url, info) = links.single()
        assertEquals("app://offer?from=test", url)
        // The action's content object reaches the listener under content, alongside the campaign
        // id and the name of the triggering event.
        assertEquals(mapOf("title" to "Hello"), info["content"])
        assertEquals("offer", info["campaignId"])
        assertEquals("purchase", info["triggeringEvent"])
        assertEquals(listOf("offer"), shown())
    }

    @Test
    fun anUnhandledDeepLinkOpensTheUrlOnTheResumedActivity() {
        val amply = start("""{"campaigns": [${campaign("offer", named("purchase"))}]}""", handleLinks = false)
        // Taken before tracking, so the started intent is looked up on the activity that was
        // resumed when the campaign fired.
        val activity = host.currentActivity!!

        track(amply, "purchase")

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("app://offer?from=test", intent.dataString)
        // The action data travels as a JSON string extra under KEY_EXTRA_DATA, and the check only
        // looks for the serialized content object inside it.
        assertTrue(intent.getStringExtra(KEY_EXTRA_DATA)!!.contains(""""content":{"title":"Hello"}"""))
    }

    @Test
    fun aRateReviewCampaignShowsTheDebugDialogInADebuggableApp() {
        // The shared host is closed first, so only the debuggable host is live for this test.
        host.close()
        host = TestHost(debuggable = true)
        val rateReview = """{"id": "review", "type": "rateReview", "data": {}}"""
        val amply = start("""{"campaigns": [${campaign("review", named("level_done"), action = rateReview)}]}""")

        track(amply, "level_done")
        host.await(message = "the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }

        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Rate review (debug)", dialog.title)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun theCachedConfigurationIsUsedWhenTheServerIsGone() {
        val amply = start("""{"campaigns": [${campaign("offer", named("purchase"))}]}""")
        host.background()
        host.backend.stop()
        // Counted while the backend is down, so the wait below ends only on the fetch started by
        // the next foreground.
        val fetches = listener.names.count { it == "ConfigFetchFinished" }

        host.foreground()
        host.await(message = "the second fetch") { listener.names.count { it == "ConfigFetchFinished" } > fetches }
        // That fetch cannot reach the server, yet the finished event still reports one campaign,
        // taken from the configuration stored by the first start.
        assertEquals(1, listener.events.last { it.name == "ConfigFetchFinished" }.properties["campaigns"])
        track(amply, "purchase")

        assertEquals(listOf("app://offer?from=test"), links.map { it.first })
    }

    @Test
    fun triggerEventParamsAndCompareTypesGateTheEvaluation() {
        // Both params must hold for purchase to reach campaign evaluation: price compared with 5
        // using >, and currency EUR.
        val amply = start("""{"triggerEvents": [{"name": "purchase", "type": "custom", "params": [
                {"name": "price", "value": 5, "compareType": ">"}, {"name": "currency", "value": "EUR"}]}],
            "campaigns": [${campaign("offer", named("purchase"))}]}""")

        // Each of these three calls fails one gate: price 3 is not above 5, the second call lacks
        // currency, and abc is a string rather than a number.
        track(amply, "purchase", mapOf("price" to 3, "currency" to "EUR"))
        track(amply, "purchase", mapOf("price" to 9))
        track(amply, "purchase", mapOf("price" to "abc", "currency" to "EUR"))
        assertTrue(shown().isEmpty())

        // A Double price of 9.5 passes the numeric comparison with the Int 5.
        track(amply, "purchase", mapOf("price" to 9.5, "currency" to "EUR"))
        assertEquals(listOf("offer"), shown())
    }

    @Test
    fun aCampaignWhoseTargetingFailsIsNotShownAndTheTraceIsLogged() {
        // The rule reads plan from the custom data set, which holds no plan yet, so targeting
        // fails.
        val targeting = """{"rules": {"==": [{"var": "@custom.plan"}, "pro"]}, "dataSetContexts": ["@custom"]}"""
        val amply = start("""{"campaigns": [${campaign("offer", named("purchase"), targeting = targeting)}]}""")
        val log = mutableListOf<LogEntry>()
        amply.setLogLevel(LogLevel.DEBUG)
        amply.setLogListener { log.add(it) }

        track(amply, "purchase")
        assertTrue(shown().isEmpty())
        // At DEBUG level, a failing targeting check is logged with a trace that names the operator
        // and the variable it read.
        assertTrue(log.any { it.message.startsWith("❌ targeting FAIL") && it.message.contains("==") && it.message.contains("@custom.plan") })

        amply.setCustomProperty("plan", "pro")
        // Waiting for the change event keeps the next track from racing the property write.
        host.await(message = "the property") { "CustomPropertyChanged" in listener.names }
        track(amply, "purchase")
        assertEquals(listOf("offer"), shown())
    }

    @Test
    fun eventsAggregatesCountOnlyEventsWhoseParamsMatch() {
        // The @events data set counts only view events whose screen param is home.
        val dataSets = """{"@events": {"data": [{"name": "view", "type": "custom", "params": [{"name": "screen", "value": "home"}]}]}}"""
        // The rule matches once some counted entry has a counter of at least 2; the
        // msSinceFirstTriggered clause only asks that value to be 0 or more.
        val rule = """{"some": [{"var": "@events.data"}, {"and": [{">=": [{"var": "counter"}, 2]}, {">=": [{"var": "msSinceFirstTriggered"}, 0]}]}]}"""
        val amply = start("""{"campaigns": [${campaign("frequent", rule, dataSets)}]}""")

        track(amply, "view", mapOf("screen" to "home"))
        // A settings view does not match the params, so after two views the counter is still 1 and
        // nothing is shown.
        track(amply, "view", mapOf("screen" to "settings"))
        assertTrue(shown().isEmpty())

        // The second home view brings the counter to 2, and the campaign fires.
        track(amply, "view", mapOf("screen" to "home"))
        assertEquals(listOf("frequent"), shown())
    }

    @Test
    fun aRuleTheEngineRejectsDoesNotMatchAndTheNextCampaignIsTried() {
        // The unknown operator in the first campaign's rule is expected to count as no match, so
        // evaluation still reaches the second campaign.
        val amply = start("""{"campaigns": [${campaign("broken", """{"no_such_operation": [1, 2]}""")},
            ${campaign("offer", named("purchase"))}]}""")

        track(amply, "purchase")

        assertEquals(listOf("offer"), shown())
    }
}
