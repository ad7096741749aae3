/*
 * Shows the Home feed by merging a shared "generic" response and a per-client "myfeed" response
 * into observable post, poll and about-text flows. Each load first shows a cached snapshot, if one
 * parses and nothing has loaded yet, then replaces it with a network response and calls rebuild.
 * rebuild merges both responses, overlays the user's votes and RSVPs, and sorts. Poll details
 * fetched after a vote, or for answered polls without counts, are kept in pollDetails and replace
 * the feed's copy of that poll on every later rebuild.
 */
package net.miroro.bhaktitomukti.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.core.GenericResponse
import net.miroro.bhaktitomukti.core.MyFeedResponse
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.Poll
import net.miroro.bhaktitomukti.core.Post

import org.json.JSONObject

/**
 * Drives the Home feed (activity stream + standalone polls). Owns the
 * GENERIC + MYFEED loads, vote submission, and the post-vote poll detail
 * sync via the "polls/{pollId}" endpoint.
 */
class ContentViewModel : ViewModel() {
    /**
     * Last parsed responses, null until a cached snapshot or network load succeeds; rebuild reads
     * both, so either one may still be null there.
     */
    private var generic: GenericResponse? = null
    private var myfeed: MyFeedResponse? = null

    /**
     * Stays Loading until the first rebuild with data; only loadGeneric's error path sets Failed.
     */
    private val _postsState = MutableStateFlow<LoadState<List<Post>>>(LoadState.Loading)
    val postsState: StateFlow<LoadState<List<Post>>> = _postsState.asStateFlow()

    private val _polls = MutableStateFlow<List<Poll>>(emptyList())
    val polls: StateFlow<List<Poll>> = _polls.asStateFlow()

    private val _about = MutableStateFlow<String?>(null)
    val about: StateFlow<String?> = _about.asStateFlow()

    /** Last vote submission error. */
    private val _voteError = MutableStateFlow<String?>(null)
    val voteError: StateFlow<String?> = _voteError.asStateFlow()

    val genericPolicy = RefreshPolicy(5)
    val myfeedPolicy = RefreshPolicy(60)

    /** pollId → latest fetched poll detail. */
    private val pollDetails = mutableMapOf<String, Poll>()
    /**
     * Poll ids with a detail fetch still pending, so repeated rebuilds never start a second fetch
     * for the same poll.
     */
    private val detailFetchesInFlight = mutableSetOf<String>()

    /**
     * Both loads catch their own non-cancellation errors, so one failing never cancels the other;
     * coroutineScope returns once both finish.
     */
    suspend fun loadAll() {
        coroutineScope {
            val a = async { loadGeneric() }
            val b = async { loadMyfeed() }
            a.await()
            b.await()
        }
    }

    suspend fun loadGeneric() {
        // The snapshot is used only before any data exists, so it never overwrites a newer network
        // response; an unparsable snapshot is ignored.
        if (generic == null) {
            NetworkClient.cachedSnapshot("generic")
                ?.let { runCatching { GenericResponse.from(JSONObject(it)) }.getOrNull() }
                ?.let {
                    generic = it
                    rebuild()
                }
        }
        try {
            val res = GenericResponse.from(JSONObject(NetworkClient.get("generic", true)))
            generic = res
            genericPolicy.loaded(res.refreshInterval)
            AppSettingsStore.apply(res.settings)
            rebuild()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Marks failure only when no posts have loaded yet, so cached, earlier or personal posts
            // stay on screen after a network error.
            if (generic == null && myfeed?.posts.isNullOrEmpty()) _postsState.value = LoadState.Failed
        }
    }

    suspend fun loadMyfeed() {
        // Without a client id the personal feed is skipped entirely, cache included.
        if (NetworkClient.clientId == null) return
        if (myfeed == null) {
            NetworkClient.cachedSnapshot("myfeed")
                ?.let { runCatching { MyFeedResponse.from(JSONObject(it)) }.getOrNull() }
                ?.let {
                    myfeed = it
                    rebuild()
                }
        }
        try {
            val res = MyFeedResponse.from(JSONObject(NetworkClient.get("myfeed", true)))
            myfeed = res
            myfeedPolicy.loaded(res.refreshInterval)
            rebuild()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // MYFEED is best-effort.
        }
    }

    suspend fun vote(pollId: String, optionId: String) {
        // Cleared first so an error from an earlier vote is not shown for this one.
        _voteError.value = null
        try {
            NetworkClient.post("polls/$pollId/vote", JSONObject().put("optionId", optionId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _voteError.value = e.message
        }
        // Runs even when the vote failed, and its errors are swallowed; a stored detail then takes
        // precedence in overlay.
        runCatching {
            val json = JSONObject(NetworkClient.get("polls/$pollId"))
            pollDetails[pollId] = Poll.from(json.getJSONObject("poll"))
        }
        // loadMyfeed refreshes myVotes; the final rebuild still applies the new detail when
        // loadMyfeed returns early or fails.
        loadMyfeed()
        rebuild()
    }

    /** Re-derives the displayed lists: my-vote overlay, my-RSVP overlay,
     *  ordering by sort key. */
    private fun rebuild() {
        val g = generic
        val m = myfeed
        if (g == null && m == null) return

        val votes: Map<String, String> = m?.myVotes ?: emptyMap()
        val rsvps: Map<String, String> = m?.myRsvps ?: emptyMap()

        // Generic posts come first, then personal ones. The sort treats a null sortKey as "", so
        // keys "b", null, "a" end up ordered null, "a", "b".
        val posts = ((g?.posts ?: emptyList()) + (m?.posts ?: emptyList()))
            .map { p ->
                var out = p
                // An RSVP already on the post wins over the myRsvps map.
                if (out.myRsvp == null) {
                    rsvps[out.postId]?.let { out = out.copy(myRsvp = it) }
                }
                if (out.polls.isNotEmpty()) {
                    out = out.copy(polls = out.polls.map { overlay(it, votes) })
                }
                out
            }
            .sortedBy { it.sortKey ?: "" }

        val standalone = ((g?.polls ?: emptyList()) + (m?.polls ?: emptyList()))
            .map { overlay(it, votes) }
            .sortedBy { it.sortKey ?: "" }

        // A failed generic load stays shown while no personal post has come in either.
        if (g != null || posts.isNotEmpty() || _postsState.value != LoadState.Failed) {
            // Skipped only when the state is Failed, generic is null and no posts exist. For
            // example, after a failed generic load, a myfeed with no posts keeps Failed.
            _postsState.value = LoadState.Loaded(posts)
        }
        _polls.value = standalone
        // Empty text never clears about content shown earlier.
        g?.aboutContent?.takeIf { it.isNotEmpty() }?.let { _about.value = it }

        fetchHiddenResultsIfNeeded(standalone + posts.flatMap { it.polls })
    }

    /** A previously-fetched detail wins over the feed copy; otherwise apply
     *  the my-vote overlay. */
    private fun overlay(poll: Poll, votes: Map<String, String>): Poll {
        // Precedence: fetched detail, then the feed's own myOptionId, then the myVotes map.
        pollDetails[poll.pollId]?.let { return it }
        if (poll.myOptionId != null) return poll
        votes[poll.pollId]?.let { return poll.copy(myOptionId = it) }
        return poll
    }

    /** Any answered poll with no counts is synced once via the poll-detail
     *  endpoint. */
    private fun fetchHiddenResultsIfNeeded(list: List<Poll>) {
        list.forEach { p ->
            if (p.myOptionId == null) return@forEach
            if (p.options.any { it.count != null }) return@forEach
            if (pollDetails.containsKey(p.pollId)) return@forEach
            // add returns false when a fetch for this id is already pending.
            if (!detailFetchesInFlight.add(p.pollId)) return@forEach
            viewModelScope.launch {
                runCatching {
                    val json = JSONObject(NetworkClient.get("polls/${p.pollId}"))
                    pollDetails[p.pollId] = Poll.from(json.getJSONObject("poll"))
                    // The stored detail makes the containsKey check above skip this poll next
                    // time, so this rebuild does not start the same fetch again.
                    rebuild()
                }
                // Removed whether or not the fetch succeeded; after a failure no detail is stored,
                // so a later rebuild tries again.
                detailFetchesInFlight.remove(p.pollId)
            }
        }
    }
}
