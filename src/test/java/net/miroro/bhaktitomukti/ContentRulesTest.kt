package net.miroro.bhaktitomukti

import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.ClientIdentity
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.vm.ContentViewModel
import net.miroro.bhaktitomukti.vm.LoadState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentRulesTest : StubbedAppTest() {
    private val content = ContentViewModel()

    private fun posts() = (content.postsState.value as LoadState.Loaded).value
    private fun poll(id: String) = content.polls.value.single { it.pollId == id }

    @Before
    fun registerClient() = runBlocking {
        NetworkClient.clientId = ClientIdentity.obtain(context)
    }

    private fun answer(path: String, body: JSONObject) = runBlocking { NetworkClient.post(path, body) }

    @Test
    fun myVotesAndRsvpsOverlayTheFeedButTheFeedCopysOwnAnswerWins() {
        answer("polls/poll-day/vote", JSONObject().put("optionId", "tue"))
        answer("polls/poll-song/vote", JSONObject().put("optionId", "one"))
        answer("posts/post-festival/rsvp", JSONObject().put("rsvp", "maybe"))
        // Public counts, so no detail fetch (which carries the vote "one") races the check below.
        stub.polls.first { it.getString("pollId") == "poll-song" }.put("myOptionId", "two").put("publicResults", true)
        runBlocking { content.loadAll() }
        assertEquals("tue", poll("poll-day").myOptionId)
        assertEquals("two", poll("poll-song").myOptionId)
        assertEquals("maybe", posts().single { it.postId == "post-festival" }.myRsvp)
    }

    @Test
    fun postsAndPollsAreSortedBySortKey() {
        stub.posts.first { it.getString("postId") == "post-alert" }.put("sortKey", "a0")
        stub.polls.first { it.getString("pollId") == "poll-retreat" }.remove("sortKey")
        runBlocking { content.loadAll() }
        // The personal post and poll from myfeed stand between the generic ones by their sort keys.
        assertEquals(listOf("post-alert", "post-welcome", "post-festival", "post-seva", "post-notice"), posts().map { it.postId })
        assertEquals(listOf("poll-retreat", "poll-day", "poll-shift", "poll-song"), content.polls.value.map { it.pollId })
    }

    @Test
    fun answeredPollWithHiddenCountsIsFetchedOnce() {
        answer("polls/poll-day/vote", JSONObject().put("optionId", "thu"))
        runBlocking { content.loadAll() }
        assertNull(poll("poll-day").totalResponses)
        waitUntil { poll("poll-day").totalResponses == 1 }
        runBlocking { content.loadAll() }
        waitUntil { true }
        assertEquals(1, stub.requests.count { it == "GET /api/v1/polls/poll-day" })
    }

    @Test
    fun cachedSnapshotComesFirstAndStaysOnALaterNetworkError() {
        runBlocking { content.loadAll() }
        stub.close()
        val restarted = ContentViewModel()
        runBlocking { restarted.loadGeneric() }
        assertEquals(4, (restarted.postsState.value as LoadState.Loaded).value.size)
        assertEquals(
            "A community walking together in devotion.",
            restarted.about.value?.substringBefore("\n"),
        )
    }
}
