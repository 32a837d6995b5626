/*
 * Tests gated tracking, where trackGated returns a GateDecision only once the campaign it triggers
 * is settled by a presenter registered for the action's URL. The private Presenter records each
 * presentation and dismissal and passes each resolution to a callback. This lets a test make a
 * campaign complete, be dismissed, throw, or never resolve. The SDK reports the outcome through
 * CampaignResolved, whose result or unavailableReason the tests read. The cases cover abort
 * policies, timeouts, no match, presenter failure, caller cancellation, a plain track of a gated
 * campaign, and the capability manifest sent in uploads.
 */
package tools.amply.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.CampaignResolution
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.core.GateDecision
import tools.amply.sdk.core.ProceedReason

@RunWith(RobolectricTestRunner::class)
class GateTest {
    private val host = TestHost()
    private val listener = RecordingListener()
    /**
     * The decision expected from every fail-open case below.
     */
    private val failOpen = GateDecision.Proceed(ProceedReason.FailOpen)

    @After
    fun tearDown() = host.close()

    /** Presents nothing itself: [onPresent] decides what happens with the resolution. */
    private class Presenter(val onPresent: (CampaignResolution) -> Unit = {}) : CampaignPresenter {
        val presented = mutableListOf<Map<String, String>>()
        var dismissed = 0
        override fun present(params: Map<String, String>, info: Map<String, Any>, resolution: CampaignResolution) {
            presented += params
            onPresent(resolution)
        }
        override fun dismiss() {
            dismissed++
        }
    }

    /**
     * The paywall URL differs from the registered key in case and trailing slash and carries a
     * query, yet the tests expect it to reach the gate; the offer campaign has no gate at all.
     */
    private fun start() = host.start(listener, """
            {"campaigns": [
              {"id": "paywall", "name": "Paywall",
               "triggering": [{"rules": {"==": [{"var": "@triggeredEvent.name"}, "open_paywall"]}, "dataSets": ["@triggeredEvent"]}],
               "actions": [{"id": "a1", "type": "deepLink", "data": {"url": "App://Paywall/?plan=pro&price=9.99"}}]},
              {"id": "offer", "name": "Offer",
               "triggering": [{"rules": {"==": [{"var": "@triggeredEvent.name"}, "open_offer"]}, "dataSets": ["@triggeredEvent"]}],
               "actions": [{"id": "a2", "type": "deepLink", "data": {"url": "app://offer"}}]}
            ]}
        """)

    /**
     * Waits for a CampaignResolved event, then returns the properties of the first one recorded.
     */
    private fun resolved(): Map<String, Any> {
        host.await(message = "CampaignResolved") { "CampaignResolved" in listener.names }
        return listener.events.first { it.name == "CampaignResolved" }.properties
    }

    @Test
    fun aPresenterThatCompletesLetsTheFlowProceed() {
        val amply = start()
        val presenter = Presenter { it.resolve(CampaignResult.Completed) }
        amply.registerGate("app://paywall", presenter)

        // The presenter resolves inside present, so the returned decision reflects Completed.
        assertEquals(GateDecision.Proceed(ProceedReason.Completed), host.call { amply.trackGated("open_paywall") })
        // Both query values arrive as strings, including the price, and the URL path does not
        // appear in the params.
        assertEquals(listOf(mapOf("plan" to "pro", "price" to "9.99")), presenter.presented)
        assertEquals("Completed", resolved()["result"])
        assertTrue("CampaignShown" in listener.names)
    }

    @Test
    fun aDismissCancelsUnderCancelAndFailsOpenUnderProceed() {
        val amply = start()
        // Under AbortPolicy.Cancel, a dismissal turns into GateDecision.Cancelled.
        amply.registerGate("app://paywall", Presenter { it.resolve(CampaignResult.Dismissed) }, AbortPolicy.Cancel)
        assertEquals(GateDecision.Cancelled, host.call { amply.trackGated("open_paywall") })

        // Registering again under the same key replaces the gate, and under AbortPolicy.Proceed
        // the same dismissal fails open.
        amply.registerGate("app://paywall", Presenter { it.resolve(CampaignResult.Dismissed) }, AbortPolicy.Proceed)
        assertEquals(failOpen, host.call { amply.trackGated("open_paywall") })
    }

    @Test
    fun aGateThatNeverResolvesTimesOutWhileInTheForeground() {
        val amply = start()
        val presenter = Presenter()
        // Only 10 ms is requested, but the assertion below expects the effective timeout to be at
        // least 1 s.
        amply.registerGate("app://paywall", presenter, timeoutMs = 10)

        val started = System.currentTimeMillis()
        assertEquals(failOpen, host.call { amply.trackGated("open_paywall") })
        assertTrue("the timeout is held at 1 s at least", System.currentTimeMillis() - started >= 1_000)
        // A timeout is reported as an unavailable reason, not as a result.
        assertEquals("TimedOut", resolved()["unavailableReason"])
    }

    @Test
    fun noMatchOrNoGateFailsOpenAndAnUngatedActionIsDispatched() {
        val amply = start()
        val links = mutableListOf<String>()
        amply.registerDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLink(url: String, info: Map<String, Any>) = links.add(url)
        })
        amply.registerGate("app://paywall", Presenter { it.resolve(CampaignResult.Completed) })

        // No campaign matches nothing_matches, and open_offer's action URL has no gate, so both
        // calls fail open.
        assertEquals(failOpen, host.call { amply.trackGated("nothing_matches") })
        assertEquals(failOpen, host.call { amply.trackGated("open_offer") })
        // The ungated deep link is still dispatched to the listener.
        assertEquals(listOf("app://offer"), links)
    }

    @Test
    fun aPresenterThatThrowsFailsOpen() {
        val amply = start()
        // The exception thrown from present becomes a fail-open decision with the PresenterFailed
        // reason.
        amply.registerGate("app://paywall", Presenter { throw IllegalStateException("no view") })

        assertEquals(failOpen, host.call { amply.trackGated("open_paywall") })
        assertEquals("PresenterFailed", resolved()["unavailableReason"])
    }

    @Test
    fun cancellingTheCallerDismissesThePresenterOnceAndNeverResumes() {
        val amply = start()
        val presenter = Presenter()
        amply.registerGate("app://paywall", presenter)

        // Launched in a separate scope so the test can cancel the suspended caller while the gate
        // is on screen.
        val call = CoroutineScope(Dispatchers.IO).async { amply.trackGated("open_paywall") }
        host.await(message = "the gate to be presented") { presenter.presented.isNotEmpty() }
        call.cancel()
        // The test waits for both the dismissal and the end of the cancelled coroutine.
        host.await(message = "the dismissal") { presenter.dismissed > 0 && call.isCompleted }
        // The pause gives any late second dismissal or resumption time to appear before the counts
        // are checked.
        Thread.sleep(200)
        host.idle()

        assertEquals(1, presenter.dismissed)
        assertTrue(call.isCancelled)
    }

    @Test
    fun aPlainTrackOfAGatedCampaignIsSkippedWithoutDispatch() {
        val amply = start()
        val presenter = Presenter()
        amply.registerGate("app://paywall", presenter)

        // A plain track has no caller to resume, so the gated campaign resolves as
        // SkippedNoContinuation, and the presenter never sees it.
        amply.track("open_paywall")

        assertEquals("SkippedNoContinuation", resolved()["result"])
        assertTrue(presenter.presented.isEmpty())
        assertTrue("CampaignShown" !in listener.names)
    }

    @Test
    fun eachUploadCarriesTheCapabilityManifest() {
        val amply = start()
        // The manifest is expected to list the gate under its canonical key, without the query
        // given at registration.
        amply.registerGate("app://paywall?plan=pro", Presenter())

        host.background()
        host.await(message = "the final upload") { host.backend.uploads.isNotEmpty() }

        // The manifest entry is matched as an exact JSON fragment in the body of the last upload.
        assertTrue(host.backend.uploads.last().body.contains("""{"canonicalKey":"app://paywall","kind":"Gate","appVersion":"0"}"""))
    }
}
