/*
 * Checks the model parsers that read org.json objects. Input that leaves out a key a parser needs
 * throws JSONException. Absent, empty or malformed optional values fall back to fixed defaults. A
 * post's attachments come out split into documents and grouped media stacks. Each test calls the
 * types' from functions directly, with no Android host.
 */
package net.miroro.bhaktitomukti

import java.time.Instant
import net.miroro.bhaktitomukti.core.Attachment
import net.miroro.bhaktitomukti.core.ConversationSummary
import net.miroro.bhaktitomukti.core.ConversationThread
import net.miroro.bhaktitomukti.core.ConversationsResponse
import net.miroro.bhaktitomukti.core.GenericResponse
import net.miroro.bhaktitomukti.core.Link
import net.miroro.bhaktitomukti.core.MyFeedResponse
import net.miroro.bhaktitomukti.core.Poll
import net.miroro.bhaktitomukti.core.PollOption
import net.miroro.bhaktitomukti.core.Post
import net.miroro.bhaktitomukti.core.ThreadMessage
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ParsersTest {
    private fun json(text: String) = JSONObject(text)

    @Test
    fun requiredFieldsThrow() {
        // Each input lacks a key its parser needs; the last one shows that one bad post inside
        // posts fails the whole GenericResponse rather than being dropped.
        listOf<() -> Any>(
            { Post.from(json("""{"updatedTimestamp":"2026-01-01T00:00:00Z"}""")) },
            { Post.from(json("""{"postId":"p"}""")) },
            { Poll.from(json("""{"updatedTimestamp":"2026-01-01T00:00:00Z"}""")) },
            { PollOption.from(json("""{"label":"x"}""")) },
            { Attachment.from(json("""{"url":"/a.png"}""")) },
            { ConversationSummary.from(json("""{"subject":"s"}""")) },
            { GenericResponse.from(json("""{"posts":[{"postId":"p"}]}""")) },
        ).forEach { parse -> assertThrows(JSONException::class.java) { parse() } }
    }

    @Test
    fun absentFieldsTakeTheirDefaults() {
        // An updatedTimestamp that can't be parsed becomes Instant.EPOCH instead of throwing, an
        // empty title reads as null, and a JSON null myRsvp stays null.
        val post = Post.from(json("""{"postId":"p","updatedTimestamp":"not a date","title":"","myRsvp":null}"""))
        assertEquals(listOf("regular", "Asia/Kolkata"), listOf(post.type, post.orgTimezone))
        assertEquals(Instant.EPOCH, post.updatedTimestamp)
        assertNull(post.title)
        assertNull(post.myRsvp)
        assertTrue(!post.rsvpEnabled && post.attachments.isEmpty() && post.links.isEmpty() && post.polls.isEmpty())

        val poll = Poll.from(json("""{"pollId":"q","updatedTimestamp":"2026-01-01T00:01:30Z"}"""))
        assertTrue(poll.allowResponseChange && !poll.open && poll.options.isEmpty())
        assertEquals(Instant.EPOCH, poll.closesAt)
        // The key is the pollId, a dash, then updatedTimestamp as whole epoch seconds.
        assertEquals("q-1767225690", poll.key)

        assertEquals("internal", Link.from(json("{}")).openMode)
        // With only kind given, the url defaults to an empty string, the next two fields to null
        // and the last to 0.
        assertEquals(Attachment("image", "", null, null, 0), Attachment.from(json("""{"kind":"image"}""")))
        val summary = ConversationSummary.from(json("""{"convId":"c"}"""))
        assertEquals(listOf<Any>("open", Instant.EPOCH, false), listOf(summary.status, summary.lastActivityAt, summary.unread))
        assertEquals(ConversationThread("", null, "open", emptyList()), ConversationThread.from(json("{}")))
        assertEquals(ThreadMessage(0, "user", "", Instant.EPOCH), ThreadMessage.from(json("{}")))

        val conversations = ConversationsResponse.from(json("{}"))
        assertTrue(conversations.canAsk && conversations.conversations.isEmpty())
        assertNull(conversations.refreshInterval)

        // The two intervals differ on bad input: a string that isn't a number gives 0, while an
        // explicit JSON null gives null.
        val generic = GenericResponse.from(json("""{"refreshInterval":"soon","cacheInterval":null}"""))
        assertEquals("", generic.aboutContent)
        assertNull(generic.settings)
        assertEquals(0, generic.refreshInterval)
        assertNull(generic.cacheInterval)

        // A numeric vote value comes back as its string, and a myRsvps that isn't an object yields
        // an empty map instead of an error.
        val mine = MyFeedResponse.from(json("""{"myVotes":{"q":7},"myRsvps":"none"}"""))
        assertEquals(mapOf("q" to "7"), mine.myVotes)
        assertEquals(emptyMap<String, String>(), mine.myRsvps)
    }

    @Test
    fun documentsAreSetApartAndMediaGroupedIntoStacks() {
        val post = Post.from(
            json(
                """{"postId":"p","updatedTimestamp":"2026-01-01T00:00:00Z","attachments":[
                {"kind":"video_upload","url":"v","stack":2},
                {"kind":"document","url":"d1"},
                {"kind":"image_url","url":"i2","stack":2},
                {"kind":"video_embed","url":"e","stack":1},
                {"kind":"document_url","url":"d2","stack":1},
                {"kind":"image","url":"i1","stack":2}]}""",
            ),
        )
        // Both document kinds go to documents in input order, and d2's stack number plays no part
        // there.
        assertEquals(listOf("d1", "d2"), post.documents.map { it.url })
        // Media are grouped by stack number, stack 1 first; within stack 2 the expected order puts
        // both images, in input order, ahead of the video listed first.
        assertEquals(listOf(listOf("e"), listOf("i2", "i1", "v")), post.mediaStacks.map { s -> s.map { it.url } })
    }
}
