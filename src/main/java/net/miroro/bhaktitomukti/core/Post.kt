package net.miroro.bhaktitomukti.core

import java.time.Instant
import org.json.JSONObject

/** A post as rendered in the Broadcasts feed. */
data class Post(
    val postId: String,
    val sortKey: String?,
    val updatedTimestamp: Instant,
    val type: String,
    val title: String?,
    val description: String?,
    val eventDate: String?,
    val orgTimezone: String,
    val rsvpEnabled: Boolean,
    val myRsvp: String?,
    val attachments: List<Attachment>,
    val links: List<Link>,
    val polls: List<Poll>,
) {
    /** Stable identity for a post content version. */
    val key: String
        get() = "$postId-${updatedTimestamp.epochSecond}"

    /** Documents (files + document-URL rows) rendered as the dedicated documents section, in attachment order. */
    val documents: List<Attachment>
        get() = attachments.filter { it.kind == "document" || it.kind == "document_url" }

    /**
     * Non-document media grouped into stacks (rows sharing a stack identifier) — one carousel item per
     * stack, images ordered before other media within a stack. Stacks are returned sorted by stack identifier.
     */
    val mediaStacks: List<List<Attachment>>
        get() =
            attachments
                .filter { it.kind != "document" && it.kind != "document_url" }
                .groupBy { it.stack }
                .toSortedMap()
                .values
                .map { it.sortedBy { a -> if (a.kind == "image" || a.kind == "image_url") 0 else 1 } }

    companion object {
        /**
         * A missing postId makes getString throw JSONException. Absent fields fall back to
         * defaults: type becomes "regular", orgTimezone "Asia/Kolkata" and rsvpEnabled false. A
         * missing attachments, links or polls array becomes an empty list, never null.
         */
        fun from(o: JSONObject): Post =
            Post(
                postId = o.getString("postId"),
                sortKey = o.stringOrNull("sortKey"),
                updatedTimestamp = o.instant("updatedTimestamp"),
                type = o.optString("type", "regular"),
                title = o.stringOrNull("title"),
                description = o.stringOrNull("description"),
                eventDate = o.stringOrNull("eventDate"),
                orgTimezone = o.optString("orgTimezone", "Asia/Kolkata"),
                rsvpEnabled = o.optBoolean("rsvpEnabled", false),
                myRsvp = o.stringOrNull("myRsvp"),
                attachments = o.optJSONArray("attachments")?.mapObjects { Attachment.from(it) } ?: emptyList(),
                links = o.optJSONArray("links")?.mapObjects { Link.from(it) } ?: emptyList(),
                polls = o.optJSONArray("polls")?.mapObjects { Poll.from(it) } ?: emptyList(),
            )
    }
}
