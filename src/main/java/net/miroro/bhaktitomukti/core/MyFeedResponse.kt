package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/**
 * Parsed personal feed response.
 *
 * myRsvps/myVotes are associative maps id → value; each value is read with optString, so
 * non-string values are coerced to their string form.
 */
data class MyFeedResponse(
    val posts: List<Post>,
    val polls: List<Poll>,
    val myRsvps: Map<String, String>,
    val myVotes: Map<String, String>,
    val refreshInterval: Int?,
    val cacheInterval: Int?,
) {
    companion object {
        /**
         * An absent or non-object value gives an empty map; entries keep the order keys() returned
         * them in.
         */
        private fun stringMap(o: JSONObject?): Map<String, String> {
            if (o == null) return emptyMap()
            val out = mutableMapOf<String, String>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Read tolerantly so an unexpected value type is coerced rather than throwing.
                out[k] = o.optString(k, "")
            }
            return out
        }

        /**
         * Absent myRsvps or myVotes become empty maps, never null, so a lookup of an unknown id
         * simply returns null.
         */
        fun from(o: JSONObject) = MyFeedResponse(
            posts = o.optJSONArray("posts")?.mapObjects { Post.from(it) } ?: emptyList(),
            polls = o.optJSONArray("polls")?.mapObjects { Poll.from(it) } ?: emptyList(),
            myRsvps = stringMap(o.optJSONObject("myRsvps")),
            myVotes = stringMap(o.optJSONObject("myVotes")),
            refreshInterval = o.intOrNull("refreshInterval"),
            cacheInterval = o.intOrNull("cacheInterval"),
        )
    }
}
