/*
 * Parses one JSON object into an Attachment: a missing kind throws, url defaults to empty, stack
 * defaults to 0, and title and altText may be null.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

data class Attachment(
    val kind: String,
    val url: String,
    val title: String?,
    val altText: String?,
    val stack: Int,
) {
    companion object {
        fun from(o: JSONObject) = Attachment(
            kind = o.getString("kind"),
            url = o.optString("url", ""),
            title = o.stringOrNull("title"),
            altText = o.stringOrNull("altText"),
            stack = o.optInt("stack", 0),
        )
    }
}
