/*
 * Turns a feed JSON object into a GenericResponse, handing each posts and polls element to
 * Post.from and Poll.from and any settings object to RemoteSettings.from.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/**
 * Parsed generic feed response.
 *
 * `aboutContent` is read from the nested `about.content` field. A missing `about`/`content`
 * defaults to "".
 */
data class GenericResponse(
    val posts: List<Post>,
    val polls: List<Poll>,
    val aboutContent: String,
    val settings: RemoteSettings?,
    val refreshInterval: Int?,
    val cacheInterval: Int?,
) {
    companion object {
        /**
         * Absent arrays give empty lists and absent settings give null; an interval key that is
         * missing or JSON null gives null, while a non-numeric one becomes 0.
         */
        fun from(o: JSONObject) = GenericResponse(
            posts = o.optJSONArray("posts")?.mapObjects { Post.from(it) } ?: emptyList(),
            polls = o.optJSONArray("polls")?.mapObjects { Poll.from(it) } ?: emptyList(),
            aboutContent = o.optJSONObject("about")?.optString("content", "") ?: "",
            settings = o.optJSONObject("settings")?.let { RemoteSettings.from(it) },
            refreshInterval = o.intOrNull("refreshInterval"),
            cacheInterval = o.intOrNull("cacheInterval"),
        )
    }
}
