/*
 * Maps a JSON object to a Link, reading each field with optString so a missing label or url
 * becomes an empty string.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/** An outbound link; `openMode` defaults to "internal". */
data class Link(val label: String, val url: String, val openMode: String) {
    companion object {
        fun from(o: JSONObject) = Link(
            label = o.optString("label", ""),
            url = o.optString("url", ""),
            openMode = o.optString("openMode", "internal"),
        )
    }
}
