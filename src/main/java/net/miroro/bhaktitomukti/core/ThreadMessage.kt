/*
 * Models one thread message, read from JSON by from, which fills in defaults for missing fields.
 */
package net.miroro.bhaktitomukti.core

import java.time.Instant
import org.json.JSONObject

/** A single message in a thread. */
data class ThreadMessage(
    val id: Int,
    val sender: String,
    val body: String,
    val at: Instant,
) {
    companion object {
        /**
         * A missing id gives 0, sender gives "user", body gives "", and an at that instantOrNull
         * cannot supply gives Instant.EPOCH.
         */
        fun from(o: JSONObject) = ThreadMessage(
            id = o.optInt("id"),
            sender = o.optString("sender", "user"),
            body = o.optString("body", ""),
            at = o.instantOrNull("at") ?: Instant.EPOCH,
        )
    }
}
