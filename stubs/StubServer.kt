/*
 * STAND-IN: a small working replacement for the app's API server, which can't be had here.
 * Written from the app's own callers (core/ parsers, NetworkClient, the view models). It binds to
 * 127.0.0.1 on a free port, keeps its state in memory and serves the feed from seed.json beside
 * this file. The team's reply and closing a conversation are calls of its own, not endpoints.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    private class Message(val id: Int, val sender: String, val body: String, val at: Instant)

    private class Conversation(val id: String, val subject: String?, val name: String?) {
        var status = "open"
        var unread = false
        val messages = mutableListOf<Message>()
        val lastActivityAt get() = messages.last().at
    }

    private class Client {
        val votes = mutableMapOf<String, String>()
        val rsvps = mutableMapOf<String, String>()
        val conversations = mutableListOf<Conversation>()
        var pushToken: String? = null
    }

    private val seed = JSONObject(String(file("seed.json")))
    private val clients = ConcurrentHashMap<String, Client>()
    private val shares = mutableMapOf<String, Int>()
    private var nextMessageId = 1

    /** The server's settings as `generic` sends them; a test or the start may change any of them. */
    val settings: JSONObject = seed.getJSONObject("settings")

    /** Every request's method and path, in order. */
    val requests = mutableListOf<String>()

    /** The feed's posts and standalone polls; a test may empty them. */
    val posts: MutableList<JSONObject> = seed.getJSONArray("posts").objects().toMutableList()
    val polls: MutableList<JSONObject> = seed.getJSONArray("polls").objects().toMutableList()

    /** The personal posts and polls that `myfeed` sends every registered client; a test may change them. */
    val myfeedPosts: MutableList<JSONObject> = seed.getJSONObject("myfeed").getJSONArray("posts").objects().toMutableList()
    val myfeedPolls: MutableList<JSONObject> = seed.getJSONObject("myfeed").getJSONArray("polls").objects().toMutableList()

    /** Whether `conversations` lets the client ask a new question; a test may change it. */
    var canAsk = true

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> synchronized(this@StubServer) { handle(exchange) } }
        start()
    }

    val apiRoot: String get() = "http://127.0.0.1:${server.address.port}/api"

    override fun close() = server.stop(0)

    // ── the stub's own calls ────────────────────────────────────────────────

    @Synchronized
    fun teamReply(conversationId: String, body: String) {
        val conversation = conversation(conversationId)
        conversation.messages += Message(nextMessageId++, "team", body, Instant.now())
        conversation.status = "answered"
        conversation.unread = true
    }

    @Synchronized
    fun closeConversation(conversationId: String) {
        conversation(conversationId).status = "closed"
    }

    @Synchronized
    fun pushToken(clientId: String): String? = clients[clientId]?.pushToken

    @Synchronized
    fun rsvp(clientId: String, postId: String): String? = clients[clientId]?.rsvps?.get(postId)

    @Synchronized
    fun shareCount(postId: String): Int = shares[postId] ?: 0

    private fun conversation(id: String) =
        clients.values.flatMap { it.conversations }.first { it.id == id }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (status, body, type) = try {
            val path = exchange.requestURI.path
            requests += "${exchange.requestMethod} $path"
            if (path.startsWith("/files/")) {
                val name = path.removePrefix("/files/")
                Triple(200, file(name), if (name.endsWith(".pdf")) "application/pdf" else "image/png")
            } else {
                val route = path.removePrefix("/api/v1/").split("/")
                val request = String(exchange.requestBody.readBytes()).ifBlank { "{}" }
                Triple(200, route(exchange.requestMethod, route, JSONObject(request), exchange).toString().toByteArray(), "application/json")
            }
        } catch (e: Failure) {
            val error = JSONObject().put("messages", JSONArray().put(e.message))
            Triple(e.status, error.toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            Triple(404, "{}".toByteArray(), "application/json")
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(method: String, route: List<String>, request: JSONObject, exchange: HttpExchange): JSONObject {
        val clientId = exchange.requestHeaders.getFirst("X-Client-Id")
        val client = clientId?.let { clients[it] }
        fun unregistered() = Failure(401, "This device isn't registered yet.")
        fun known() = client ?: throw unregistered()
        return when ("$method ${route[0]}" to route.size) {
            "POST clients" to 1 -> {
                val id = UUID.randomUUID().toString()
                clients[id] = Client()
                JSONObject().put("clientId", id)
            }
            "GET generic" to 1 -> intervals(JSONObject())
                .put("posts", JSONArray(posts.map { feedPost(it, client) }))
                .put("polls", JSONArray(polls.map { poll(it, client, detail = false) }))
                .put("about", seed.getJSONObject("about"))
                .put("settings", settings)
            "GET myfeed" to 1 -> {
                val me = known()
                intervals(JSONObject())
                    .put("posts", JSONArray(myfeedPosts.map { feedPost(it, me) }))
                    .put("polls", JSONArray(myfeedPolls.map { poll(it, me, detail = false) }))
                    .put("myRsvps", JSONObject(me.rsvps as Map<*, *>))
                    .put("myVotes", JSONObject(me.votes as Map<*, *>))
            }
            "GET conversations" to 1 -> intervals(JSONObject())
                .put("conversations", JSONArray(known().conversations.sortedByDescending { it.lastActivityAt }.map { summary(it) }))
                .put("canAsk", canAsk)
            "POST conversations" to 1 -> {
                val me = known()
                val body = request.optString("body").trim()
                if (body.isEmpty()) throw Failure(422, "Please write your question.")
                val conversation = Conversation(
                    UUID.randomUUID().toString(),
                    request.optString("subject").ifBlank { null },
                    request.optString("name").ifBlank { null },
                )
                conversation.messages += Message(nextMessageId++, "user", body, Instant.now())
                me.conversations += conversation
                JSONObject().put("conversationId", conversation.id)
            }
            "GET conversations" to 2 -> {
                val conversation = known().conversations.firstOrNull { it.id == route[1] }
                    ?: throw Failure(404, "No such conversation.")
                conversation.unread = false
                JSONObject().put(
                    "conversation",
                    JSONObject()
                        .put("id", conversation.id)
                        .put("subject", conversation.subject)
                        .put("status", conversation.status)
                        .put("messages", JSONArray(conversation.messages.map { message(it) })),
                )
            }
            "POST conversations" to 2 -> {
                val conversation = known().conversations.firstOrNull { it.id == route[1] }
                    ?: throw Failure(404, "No such conversation.")
                if (conversation.status == "closed") throw Failure(409, "This conversation is closed.")
                val body = request.optString("body").trim()
                if (body.isEmpty()) throw Failure(422, "Please write a reply.")
                conversation.messages += Message(nextMessageId++, "user", body, Instant.now())
                conversation.status = "open"
                JSONObject().put("ok", true)
            }
            "POST polls" to 3 -> {
                val me = known()
                val poll = findPoll(route[1])
                val optionId = request.optString("optionId")
                if (poll.getJSONArray("options").objects().none { it.getString("id") == optionId }) {
                    throw Failure(422, "That option doesn't exist.")
                }
                if (!poll.optBoolean("open")) throw Failure(409, "Voting has ended for this poll.")
                if (me.votes.containsKey(poll.getString("pollId")) && !poll.optBoolean("allowResponseChange", true)) {
                    throw Failure(409, "Your answer to this poll can't be changed.")
                }
                me.votes[poll.getString("pollId")] = optionId
                JSONObject().put("ok", true)
            }
            "GET polls" to 2 -> JSONObject().put("poll", poll(findPoll(route[1]), client, detail = true))
            "POST posts" to 3 -> {
                val post = (posts + myfeedPosts).firstOrNull { it.getString("postId") == route[1] } ?: throw Failure(404, "No such post.")
                val postId = post.getString("postId")
                when (route[2]) {
                    "rsvp" -> {
                        val rsvp = request.optString("rsvp")
                        if (rsvp !in listOf("yes", "maybe", "no")) throw Failure(422, "Unknown answer.")
                        if (!post.optBoolean("rsvpEnabled")) throw Failure(409, "This post takes no RSVPs.")
                        known().rsvps[postId] = rsvp
                    }
                    "share" -> shares[postId] = (shares[postId] ?: 0) + 1
                    else -> throw Failure(404, "Not found.")
                }
                JSONObject().put("ok", true)
            }
            "POST push-token" to 1 -> {
                // Upserted: a server the app migrates to learns the client from its token.
                clients.getOrPut(clientId ?: throw unregistered()) { Client() }.pushToken = request.getString("token")
                JSONObject().put("ok", true)
            }
            else -> throw Failure(404, "Not found.")
        }
    }

    // ── documents as the client sees them ──────────────────────────────────

    private fun intervals(o: JSONObject) =
        o.put("refreshInterval", seed.getInt("refreshInterval")).put("cacheInterval", seed.getInt("cacheInterval"))

    private fun feedPost(post: JSONObject, client: Client?): JSONObject {
        val copy = JSONObject(post.toString())
        post.optJSONArray("polls")?.let { embedded ->
            copy.put("polls", JSONArray(embedded.objects().map { poll(it, client, detail = false) }))
        }
        return copy
    }

    private fun findPoll(id: String): JSONObject =
        (polls + myfeedPolls + (posts + myfeedPosts).flatMap { it.optJSONArray("polls")?.objects().orEmpty() })
            .firstOrNull { it.getString("pollId") == id } ?: throw Failure(404, "No such poll.")

    // Counts are public only for polls marked so; the detail endpoint always has them. The
    // caller's own answer comes with the detail.
    private fun poll(poll: JSONObject, client: Client?, detail: Boolean): JSONObject {
        val id = poll.getString("pollId")
        val copy = JSONObject(poll.toString())
        copy.remove("seedVotes")
        copy.remove("publicResults")
        val counts = poll.getJSONArray("options").objects().associate { option ->
            val optionId = option.getString("id")
            optionId to (poll.optJSONObject("seedVotes")?.optInt(optionId) ?: 0) +
                clients.values.count { it.votes[id] == optionId }
        }
        if (detail) client?.votes?.get(id)?.let { copy.put("myOptionId", it) }
        if (detail || poll.optBoolean("publicResults")) {
            val total = counts.values.sum()
            copy.put("totalResponses", total)
            copy.getJSONArray("options").objects().forEach { option ->
                val count = counts.getValue(option.getString("id"))
                option.put("count", count).put("percent", if (total == 0) 0 else Math.round(count * 100f / total))
            }
        }
        return copy
    }

    private fun summary(c: Conversation) = JSONObject()
        .put("convId", c.id)
        .put("subject", c.subject)
        .put("status", c.status)
        .put("lastActivityAt", c.lastActivityAt.toString())
        .put("unread", c.unread)

    private fun message(m: Message) = JSONObject()
        .put("id", m.id)
        .put("sender", m.sender)
        .put("body", m.body)
        .put("at", m.at.toString())

    private companion object {
        fun file(name: String): ByteArray =
            StubServer::class.java.getResourceAsStream("/$name")?.use { it.readBytes() }
                ?: throw Failure(404, "No such file.")

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    }
}
