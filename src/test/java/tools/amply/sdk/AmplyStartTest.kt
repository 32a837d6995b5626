/*
 * Checks SDK startup end to end under Robolectric. Bringing the host app to the foreground must
 * emit SdkInitialized, ConfigFetchStarted and ConfigFetchFinished, and must request the JSON
 * config named by the public key. Building a config without a secret key must fail with an
 * IllegalArgumentException that names the missing field.
 */
package tools.amply.sdk

import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.config.amplyConfig

@RunWith(RobolectricTestRunner::class)
class AmplyStartTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun startingTheAppStartsASessionAndReportsSdkInitialized() {
        val amply = host.amply()
        val listener = RecordingListener()
        amply.setSystemEventsListener(listener)
        host.foreground()

        // Only ConfigFetchFinished is awaited, so the other two names must already be recorded by
        // the time it arrives.
        host.await(message = "ConfigFetchFinished") { "ConfigFetchFinished" in listener.names }
        assertTrue(listener.names.containsAll(listOf("SdkInitialized", "ConfigFetchStarted")))
        assertTrue(host.backend.requests.any { it.method == "GET" && it.path == "/json/${TestBackend.PUBLIC_KEY}.json" })
    }

    @Test
    fun aMissingSecretIsRefusedByName() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            amplyConfig { api { appId = "app"; apiKeyPublic = "public" } }
        }
        assertTrue(error.message!!.contains("apiKeySecret"))
    }
}
