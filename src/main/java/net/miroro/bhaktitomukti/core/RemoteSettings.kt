/*
 * Holds server-provided settings, built from a JSON object by from. Every field, the show flags
 * and the minimum version included, is a nullable String, so callers do their own parsing.
 */
package net.miroro.bhaktitomukti.core

import org.json.JSONObject

/** Remote feature flags and share URL. */
data class RemoteSettings(
    val androidMinVersion: String?,
    val redirectHomeURL: String?,
    val redirectAPIUrl: String?,
    val showAskQuestion: String?,
    val showShareButton: String?,
    val shareUrl: String?,
) {
    companion object {
        /**
         * Every key is read through stringOrNull, including the flag and version keys, so nothing
         * is converted to a number or boolean here.
         */
        fun from(o: JSONObject) = RemoteSettings(
            androidMinVersion = o.stringOrNull("androidMinVersion"),
            redirectHomeURL = o.stringOrNull("redirectHomeURL"),
            redirectAPIUrl = o.stringOrNull("redirectAPIUrl"),
            showAskQuestion = o.stringOrNull("showAskQuestion"),
            showShareButton = o.stringOrNull("showShareButton"),
            shareUrl = o.stringOrNull("shareUrl"),
        )
    }
}
