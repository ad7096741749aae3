package net.miroro.bhaktitomukti

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import net.miroro.bhaktitomukti.core.NetworkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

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

    /** stubs/guide.pdf has two pages, each under a header band of its own colour. */
    private val guideHeaders = listOf(Color.rgb(204, 102, 51), Color.rgb(51, 102, 153))

    /** The header colours found down the middle of the window, top to bottom, a run of each once. */
    private fun pageHeaders(scenario: ActivityScenario<MainActivity>): List<Int> {
        var found = listOf<Int>()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            found = (0 until bitmap.height).map { bitmap.getPixel(bitmap.width / 2, it) }
                .filter { it in guideHeaders }
                .fold(listOf()) { runs, colour -> if (runs.lastOrNull() == colour) runs else runs + colour }
        }
        return found
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun documentOpensWithEachOfItsPagesRendered() {
        val scenario = launch()
        waitForFeed()
        scrollTo("Festival guide")
        compose.onNodeWithText("Festival guide").performClick()
        // One image per page, in order.
        waitUntil { pageHeaders(scenario) == guideHeaders }
        compose.onNodeWithText("This document couldn't be loaded.").assertDoesNotExist()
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
