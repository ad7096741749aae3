package net.miroro.bhaktitomukti.core

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

// Shared JSON helpers. The *OrNull helpers return null for a missing or explicit JSON-null key
// rather than using opt* alone (which would coerce a null to a value); an empty string also
// counts as absent. Dates are ISO-8601 instants; unparseable ones yield null.

internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifEmpty { null }

internal fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * Unlike instantOrNull, a missing key throws from getString, while an unparseable date falls back
 * to Instant.EPOCH.
 */
internal fun JSONObject.instant(key: String): Instant =
    parseInstant(getString(key)) ?: Instant.EPOCH

internal fun JSONObject.instantOrNull(key: String): Instant? =
    stringOrNull(key)?.let { parseInstant(it) }

fun parseInstant(value: String): Instant? = try {
    Instant.parse(value)
} catch (_: DateTimeParseException) {
    null
}

/**
 * getJSONObject throws on any non-object element, so one bad entry fails the whole list.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }
