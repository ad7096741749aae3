/*
 * Builds an immutable poll from one JSON object. Each entry of the "options" array is handed to
 * PollOption.from, and absent optional fields fall back to defaults.
 */
package net.miroro.bhaktitomukti.core

import java.time.Instant
import org.json.JSONObject

/** One poll with its options and the caller's chosen option, if any. */
data class Poll(
    val pollId: String,
    val sortKey: String?,
    val updatedTimestamp: Instant,
    val title: String,
    val description: String?,
    val open: Boolean,
    val closesAt: Instant,
    val allowResponseChange: Boolean,
    val myOptionId: String?,
    val options: List<PollOption>,
    val totalResponses: Int?,
) {
    /**
     * Joins the id with the update time in whole seconds, so the key changes when the poll is
     * updated. For example, poll "a" updated at epoch second 1700 gives "a-1700".
     */
    val key: String get() = "$pollId-${updatedTimestamp.epochSecond}"

    companion object {
        /**
         * A missing pollId makes getString throw JSONException. A missing closesAt becomes
         * Instant.EPOCH, open defaults to false, and response change defaults to allowed.
         */
        fun from(o: JSONObject): Poll = Poll(
            pollId               = o.getString("pollId"),
            sortKey              = o.stringOrNull("sortKey"),
            updatedTimestamp     = o.instant("updatedTimestamp"),
            title                = o.optString("title", ""),
            description          = o.stringOrNull("description"),
            open                 = o.optBoolean("open", false),
            closesAt             = o.instantOrNull("closesAt") ?: Instant.EPOCH,
            allowResponseChange  = o.optBoolean("allowResponseChange", true),
            myOptionId           = o.stringOrNull("myOptionId"),
            options              = o.optJSONArray("options")?.mapObjects(PollOption::from) ?: emptyList(),
            totalResponses       = o.intOrNull("totalResponses"))
    }
}
