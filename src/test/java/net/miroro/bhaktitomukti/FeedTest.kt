package net.miroro.bhaktitomukti

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.NetworkClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest : StubbedAppTest() {
    private fun post(id: String, title: String) =
        JSONObject().put("postId", id).put("sortKey", "a0").put("updatedTimestamp", "2026-12-10T08:00:00Z").put("title", title)

    private fun chooserText(): String? {
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun emptyFeedShowsTheCalmEmptyState() {
        stub.posts.clear()
        stub.myfeedPosts.clear()
        launch()
        waitForText("A quiet moment")
    }

    @Test
    fun failedFirstLoadShowsConnectionFailedAndRetryReloads() {
        // A post without its id can't be read, so the first load fails.
        stub.posts += JSONObject().put("title", "broken")
        // With no personal posts either, nothing has loaded.
        stub.myfeedPosts.clear()
        launch()
        waitForText("We couldn't reach the community just now.")
        stub.posts.removeAt(stub.posts.lastIndex)
        compose.onNodeWithText("Retry").performClick()
        waitForFeed()
    }

    @Test
    fun pullToRefreshReloadsTheFeed() {
        launch()
        waitForFeed()
        stub.posts += post("post-new", "Fresh news")
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() }
        waitForText("Fresh news")
    }

    @Test
    fun standalonePollTakesAVoteAndShowsResults() {
        launch()
        waitForFeed()
        scrollTo("Tuesday")
        compose.onNodeWithText("Tuesday").performClick()
        waitForText("1 responses")
        compose.onNodeWithText("100%").assertExists()
    }

    @Test
    fun embeddedPollTakesAVoteAndShowsResults() {
        launch()
        waitForFeed()
        scrollTo("Lunch")
        compose.onNodeWithText("Lunch").performClick()
        waitForText("1 responses")
    }

    @Test
    fun refusedVoteShowsTheServersMessage() {
        launch()
        waitForFeed()
        // Answered elsewhere already; this poll allows no change.
        runBlocking { NetworkClient.post("polls/poll-song/vote", JSONObject().put("optionId", "one")) }
        scrollTo("Hare Krishna")
        compose.onNodeWithText("Hare Krishna").performClick()
        scrollTo("Your answer to this poll can't be changed.")
    }

    @Test
    fun rsvpIsSavedAndAFailureShowsANote() {
        launch()
        waitForFeed()
        scrollTo("Maybe")
        compose.onNodeWithText("Maybe").performClick()
        waitForText("You can change your answer until the event.")
        assertEquals("maybe", stub.rsvp(NetworkClient.clientId!!, "post-festival"))
        stub.close()
        compose.onNodeWithText("No").performClick()
        waitForText("Couldn't save RSVP")
    }

    @Test
    fun sharingAPostCountsTheShareAndOpensTheChooser() {
        launch()
        waitForFeed()
        compose.onAllNodesWithContentDescription("Share").onFirst().performClick()
        assertEquals(
            "Welcome to the community\nPhotos from last Sunday's gathering, and a short film of the kirtan.",
            chooserText(),
        )
        waitUntil { stub.shareCount("post-welcome") == 1 }
    }

    @Test
    fun aboutsShareButtonSharesTheAppLink() {
        launch()
        waitForFeed()
        scrollTo("Share the app")
        compose.onNodeWithText("Share the app").performClick()
        assertEquals("https://community.example/app", chooserText())
    }
}
