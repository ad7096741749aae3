package net.miroro.bhaktitomukti

import android.content.Intent
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.espresso.Espresso
import net.miroro.bhaktitomukti.core.NetworkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksAndMediaTest : StubbedAppTest() {
    @Test
    fun internalLinkOpensThePersonalisedPageAndBackReturns() {
        val scenario = launch()
        waitForFeed()
        compose.onNodeWithText("Your welcome page").performClick()
        waitUntil { compose.onAllNodesWithText("Temple website").fetchSemanticsNodes().isEmpty() }
        scenario.onActivity { activity ->
            val web = activity.window.decorView.views().filterIsInstance<WebView>().single()
            assertEquals("https://community.example/welcome?c=${NetworkClient.clientId}", shadowOf(web).lastLoadedUrl)
        }
        Espresso.pressBack()
        waitForText("Temple website")
    }

    @Test
    fun externalLinkGoesToTheSystemBrowser() {
        launch()
        waitForFeed()
        compose.onNodeWithText("Temple website").performClick()
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://community.example/", started.dataString)
    }

    @Test
    fun documentIsDownloadedIntoThePdfViewer() {
        launch()
        waitForFeed()
        scrollTo("Festival guide")
        compose.onNodeWithText("Festival guide").performClick()
        // Robolectric's host has no PDF renderer: PdfViewer shows its own failure text once the bytes are in.
        waitForText("This document couldn't be loaded.")
        assertTrue("GET /files/guide.pdf" in stub.requests)
    }

    @Test
    fun imageOpensTheViewerAtThatImageAndBackClosesIt() {
        launch()
        waitForFeed()
        compose.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(1)
        compose.onNodeWithContentDescription("The altar at dawn").performClick()
        compose.onNodeWithContentDescription("Close").assertExists()
        // The feed's page and the viewer's page.
        compose.onAllNodesWithContentDescription("The altar at dawn").assertCountEquals(2)
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Close").assertDoesNotExist()
    }

    @Test
    fun videoAndEmbedPagesPlayTheirResolvedUrls() {
        val scenario = launch()
        waitForFeed()
        compose.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(2)
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val video = activity.window.decorView.views().filterIsInstance<VideoView>().single()
            assertEquals(stub.apiRoot.removeSuffix("/api") + "/files/kirtan.mp4", shadowOf(video).videoURIString)
        }
        scrollTo("New class times")
        scenario.onActivity { activity ->
            val embed = activity.window.decorView.views().filterIsInstance<WebView>().single()
            assertEquals("https://video.example/embed/class-intro", shadowOf(embed).lastLoadedUrl)
        }
    }
}
