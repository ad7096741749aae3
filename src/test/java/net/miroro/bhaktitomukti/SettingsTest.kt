/*
 * Checks how server settings steer the app: the minimum version, the home redirect, the ask door,
 * the share link and a new API root. UI tests put keys into the stub's settings and launch
 * MainActivity. Rule tests call AppSettingsStore.apply directly with a RemoteSettings from the
 * settings helper, whose every field defaults to null so each call states only what it tests.
 */
package net.miroro.bhaktitomukti

import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.PushMessagingService
import net.miroro.bhaktitomukti.core.RemoteSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StubbedAppTest() {
    private fun settings(
        minVersion: String? = null,
        redirectHome: String? = null,
        redirectApi: String? = null,
        ask: String? = null,
        showShare: String? = null,
        shareUrl: String? = null,
    ) = RemoteSettings(minVersion, redirectHome, redirectApi, ask, showShare, shareUrl)

    /**
     * onActivity runs the block on the main thread before it returns, so urls holds the last
     * loaded URL of every WebView in the window.
     */
    private fun webViewUrls(scenario: ActivityScenario<MainActivity>): List<String?> {
        var urls = emptyList<String?>()
        scenario.onActivity { a -> urls = a.window.decorView.views().filterIsInstance<WebView>().map { shadowOf(it).lastLoadedUrl } }
        return urls
    }

    @Test
    fun olderMinimumVersionShowsTheUpdateScreenInPlaceOfTheApp() {
        // The host's installed version is older than 1.2, so the update screen replaces the feed.
        stub.settings.put("androidMinVersion", "1.2")
        launch()
        waitForText("Update required")
        compose.onNodeWithText("Welcome to the community").assertDoesNotExist()
    }

    @Test
    fun installedVersionThatMeetsTheMinimumKeepsTheApp() {
        // Raising the installed versionName to exactly the minimum keeps the app: an equal version
        // does not count as older.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.2"
        stub.settings.put("androidMinVersion", "1.2")
        launch()
        waitForFeed()
        compose.onNodeWithText("Update required").assertDoesNotExist()
    }

    @Test
    fun redirectReplacesHomeWithThatPage() {
        stub.settings.put("redirectHomeURL", "https://community.example/moved")
        val scenario = launch()
        // The redirected home is one WebView whose last load is exactly that URL.
        waitUntil { webViewUrls(scenario) == listOf("https://community.example/moved") }
        compose.onNodeWithText("Welcome to the community").assertDoesNotExist()
    }

    @Test
    fun askDoorHiddenByTheServer() {
        stub.settings.put("showAskQuestion", "false")
        launch()
        waitForFeed()
        // The list composes only the rows in view, so it is first scrolled to the text near the
        // ask door; without this the missing button would prove nothing.
        scrollTo("Replies from the team appear in your conversations.")
        compose.onNodeWithText("Ask a question").assertDoesNotExist()
    }

    @Test
    fun versionsCompareNumerically() {
        assertTrue(AppSettingsStore.isVersionOlder("1.0", "1.2"))
        // Parts compare as numbers, so 9 is below 10.
        assertTrue(AppSettingsStore.isVersionOlder("1.9", "1.10"))
        // A missing trailing part counts as equal, and a part that isn't a number gives false
        // rather than an error.
        assertFalse(AppSettingsStore.isVersionOlder("1.0", "1.0.0"))
        assertFalse(AppSettingsStore.isVersionOlder("1.x", "1.0"))
        assertFalse(AppSettingsStore.isVersionOlder("2.0", "1.5"))
    }

    @Test
    fun eachSettingFollowsItsRule() {
        AppSettingsStore.apply(settings(minVersion = "1.0.1"))
        assertTrue(AppSettingsStore.updateRequired.value)
        // An ftp redirect is refused and leaves redirectHomeUrl null, while the https one below is
        // kept.
        AppSettingsStore.apply(settings(minVersion = "1.0.0", redirectHome = "ftp://files.example/"))
        assertFalse(AppSettingsStore.updateRequired.value)
        assertNull(AppSettingsStore.redirectHomeUrl.value)
        AppSettingsStore.apply(settings(redirectHome = "https://community.example/"))
        assertEquals("https://community.example/", AppSettingsStore.redirectHomeUrl.value)
        // Only the string false hides the ask door; no leaves it on.
        AppSettingsStore.apply(settings(ask = "no"))
        assertTrue(AppSettingsStore.askQuestionEnabled.value)
        // Share shows only when showShare is true and the URL is https: yes is ignored, mailto is
        // refused, and surrounding spaces are trimmed.
        AppSettingsStore.apply(settings(ask = "false", showShare = "yes", shareUrl = "https://s.example"))
        assertFalse(AppSettingsStore.askQuestionEnabled.value)
        assertNull(AppSettingsStore.shareUrl.value)
        AppSettingsStore.apply(settings(showShare = "true", shareUrl = "mailto:team@example"))
        assertNull(AppSettingsStore.shareUrl.value)
        AppSettingsStore.apply(settings(showShare = "true", shareUrl = " https://s.example "))
        assertEquals("https://s.example", AppSettingsStore.shareUrl.value)
    }

    @Test
    fun newApiRootIsAdoptedOnlyOnceItsProbeAnswersAndThePushTokenGoesThere() {
        launch()
        waitForFeed()
        val clientId = NetworkClient.clientId!!
        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        push.onNewToken("token-1")
        waitUntil { stub.pushToken(clientId) == "token-1" }

        // A server closed at once gives an API root that never answers, so its probe fails and the
        // override must still be the first stub after half a second.
        val gone = StubServer().apply { close() }
        AppSettingsStore.apply(settings(redirectApi = gone.apiRoot))
        Thread.sleep(500)
        assertEquals(stub.apiRoot, AppSettingsStore.apiOverride)

        StubServer().use { next ->
            waitUntil {
                // The settings are applied again on each poll because the probe answers
                // asynchronously; the trailing slash given here is expected to be gone from the
                // adopted root.
                AppSettingsStore.apply(settings(redirectApi = next.apiRoot + "/"))
                // Adopted, and the stored token forgotten: that comes just after the override.
                AppSettingsStore.apiOverride == next.apiRoot &&
                    context.getSharedPreferences("c2g.push", 0).getString("pushToken", null) == null
            }
            // The adopted root is also saved under apiBaseOverride, the preference that points the
            // app at its API root.
            assertEquals(
                next.apiRoot,
                context.getSharedPreferences("c2g.settings", 0).getString("apiBaseOverride", null),
            )
            // The same token again: sent once more, now to the new root.
            push.onNewToken("token-1")
            // The new stub receives the token under the same client id.
            waitUntil { next.pushToken(clientId) == "token-1" }
        }
    }
}
