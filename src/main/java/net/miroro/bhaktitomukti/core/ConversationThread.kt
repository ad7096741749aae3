/*
 * Turns one thread JSON object into a model whose messages are each parsed by ThreadMessage.from.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/** A full conversation thread with its messages. */
data class ConversationThread(
    val id: String,
    val subject: String?,
    val status: String,
    val messages: List<ThreadMessage>,
) {
    companion object {
        /**
         * A missing id yields an empty string rather than an exception, and an absent messages
         * array gives an empty list.
         */
        fun from(o: JSONObject) = ConversationThread(
            id = o.optString("id", ""),
            subject = o.stringOrNull("subject"),
            status = o.optString("status", "open"),
            messages = o.optJSONArray("messages")?.mapObjects(ThreadMessage::from) ?: emptyList(),
        )
    }
}
