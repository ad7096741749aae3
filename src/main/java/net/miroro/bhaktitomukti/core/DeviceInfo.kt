/*
 * Reports the app version, OS release and the current time zone, country and local time as
 * strings.
 */
package net.miroro.bhaktitomukti.core

import android.os.Build

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * Client-side device info.
 */
object DeviceInfo {
    val appVersion: String = "1.0 (1)"

    val os: String = "android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /**
     * Getters rather than stored values, so a changed default zone or locale shows up on the next
     * read.
     */
    val timeZone: String get() = TimeZone.getDefault().id

    val country: String get() = Locale.getDefault().country

    /**
     * XXX prints the offset with a colon, such as +05:30, or Z when the offset is zero.
     */
    private val localTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    val localTime: String get() = OffsetDateTime.now().format(localTimeFormat)
}
