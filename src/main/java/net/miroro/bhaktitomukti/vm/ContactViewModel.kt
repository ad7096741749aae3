package net.miroro.bhaktitomukti.vm

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.miroro.bhaktitomukti.core.ConversationSummary
import net.miroro.bhaktitomukti.core.ConversationThread
import net.miroro.bhaktitomukti.core.ConversationsResponse
import net.miroro.bhaktitomukti.core.NetworkClient
import org.json.JSONObject

class ContactViewModel : ViewModel() {
    /** Empty, with canAsk assumed true, until the first load or cached
     *  snapshot arrives. */
    private val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()

    private val _canAsk = MutableStateFlow(true)
    val canAsk: StateFlow<Boolean> = _canAsk.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    val policy = RefreshPolicy(10)
    private var everLoaded = false

    suspend fun load() {
        if (!everLoaded) {
            // Seed from the cache before awaiting the network so the first
            // frame shows the last known data. Skipped once a load has
            // succeeded.
            NetworkClient.cachedSnapshot("conversations")?.let { cached ->
                runCatching { ConversationsResponse.from(JSONObject(cached)) }
                    .onSuccess { initial ->
                        _conversations.value = initial.conversations
                        _canAsk.value = initial.canAsk
                        // A parsed cache also counts as loaded, so later calls skip the cache read
                        // even if no network fetch has succeeded yet.
                        everLoaded = true
                    }
            }
        }
        try {
            val response = ConversationsResponse.from(
                JSONObject(NetworkClient.get("conversations", cached = true)),
            )
            _conversations.value = response.conversations
            _canAsk.value = response.canAsk
            everLoaded = true
            // Renew the refresh hint only on a successful fetch.
            policy.loaded(response.refreshInterval)
        } catch (e: Exception) {
            // Offline: leave the last loaded/cached values in place.
        }
    }

    suspend fun submit(subject: String?, body: String, name: String?): String? {
        // Cleared first so a stale message never shows alongside this attempt's result.
        _errorMessage.value = null
        return try {
            val payload = JSONObject().put("body", body)
            // A null or blank subject or name is left out of the payload rather than sent empty.
            if (!subject.isNullOrBlank()) payload.put("subject", subject)
            if (!name.isNullOrBlank()) payload.put("name", name)
            val response = JSONObject(NetworkClient.post("conversations", payload))
            // load() swallows its own failures, so a failed refresh does not turn a successful
            // post into an error.
            load()
            response.getString("conversationId")
        } catch (ce: CancellationException) {
            // Structured concurrency: propagate; only domain failures
            // become the inline form error.
            throw ce
        } catch (e: Exception) {
            _errorMessage.value = e.message
            null
        }
    }

    /** Fetches a single thread. Returns null on failure. */
    suspend fun thread(id: String): ConversationThread? = try {
        // The thread is read from the "conversation" key. If that key is missing, the call throws
        // and null is returned.
        ConversationThread.from(
            JSONObject(NetworkClient.get("conversations/$id"))
                .getJSONObject("conversation"),
        )
    } catch (e: Exception) {
        null
    }

    suspend fun reply(id: String, body: String): Boolean {
        try {
            // JSONObject escapes the body as JSON.
            NetworkClient.post("conversations/$id", JSONObject().put("body", body))
        } catch (ce: CancellationException) {
            throw ce // cancellation is not a failure
        } catch (e: Exception) {
            // e.message can be null, so a failure may leave errorMessage null while false is
            // returned.
            _errorMessage.value = e.message
            return false
        }
        return true
    }
}
