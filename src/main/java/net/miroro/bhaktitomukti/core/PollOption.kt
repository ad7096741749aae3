/*
 * Maps one option JSON object to a PollOption. Count and percent come from intOrNull, and a
 * missing id makes getString throw.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

data class PollOption(
    val id: String,
    val label: String,
    val count: Int?,
    val percent: Int?,
) {
    companion object {
        fun from(o: JSONObject): PollOption = PollOption(
            id = o.getString("id"),
            label = o.optString("label", ""),
            count = o.intOrNull("count"),
            percent = o.intOrNull("percent"),
        )
    }
}
