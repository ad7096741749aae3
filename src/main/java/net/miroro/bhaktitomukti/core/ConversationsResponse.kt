/*
 * Parses the conversation-list payload, handing each array entry to ConversationSummary.from and
 * keeping both intervals as nullable Ints.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/** Wrapper around the conversation list and its refresh/cache intervals. */
data class ConversationsResponse(
    val conversations: List<ConversationSummary>,
    val canAsk: Boolean,
    val refreshInterval: Int?,
    val cacheInterval: Int?,
) {
    companion object {
        /**
         * canAsk defaults to true when the key is missing, and a missing conversations array
         * yields an empty list.
         */
        fun from(o: JSONObject) = ConversationsResponse(
            conversations = o.optJSONArray("conversations")?.mapObjects(ConversationSummary::from) ?: emptyList(),
            canAsk = o.optBoolean("canAsk", true),
            refreshInterval = o.intOrNull("refreshInterval"),
            cacheInterval = o.intOrNull("cacheInterval"),
        )
    }
}
