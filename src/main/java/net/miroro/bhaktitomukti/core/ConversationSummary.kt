/*
 * Builds an inbox-row model from one conversation JSON object, filling defaults where optional
 * keys are missing.
 */
package net.miroro.bhaktitomukti.core

import java.time.Instant

import org.json.JSONObject

/** An inbox row of a conversation. */
data class ConversationSummary(
    val convId: String,
    val subject: String?,
    val status: String,
    val lastActivityAt: Instant,
    val unread: Boolean,
) {
    companion object {
        /**
         * getString throws JSONException when convId is absent; a null from instantOrNull becomes
         * Instant.EPOCH, status defaults to "open" and unread to false.
         */
        fun from(o: JSONObject) = ConversationSummary(
            convId = o.getString("convId"),
            subject = o.stringOrNull("subject"),
            status = o.optString("status", "open"),
            lastActivityAt = o.instantOrNull("lastActivityAt") ?: Instant.EPOCH,
            unread = o.optBoolean("unread", false),
        )
    }
}
