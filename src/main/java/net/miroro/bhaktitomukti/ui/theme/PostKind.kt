package net.miroro.bhaktitomukti.ui.theme

/** Display labels for post types. */
object PostKind {
    /**
     * Matching is exact and case-sensitive, and any other type gives an empty label.
     */
    fun label(type: String): String = when (type) {
        "event" -> "Event"
        "alert" -> "Alert"
        "announcement" -> "Announcement"
        else -> ""
    }
}
