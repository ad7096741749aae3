package net.miroro.bhaktitomukti.vm

/**
 * Runtime-editable refresh cadence and freshness.
 */
class RefreshPolicy(defaultInterval: Int) {
    var interval: Int = defaultInterval
        private set
    var lastLoadedAt: Long? = null
        private set

    fun loaded(serverInterval: Int?) {
        // A null server interval keeps the current one.
        serverInterval?.let { interval = it }
        lastLoadedAt = System.currentTimeMillis()
    }

    /** Interval is in seconds; a non-positive interval disables refreshing. */
    val isDue: Boolean
        get() {
            if (interval <= 0) return false
            // Nothing loaded yet means a refresh is due at once.
            val last = lastLoadedAt ?: return true
            // Whole seconds only: 59,999 ms counts as 59, so a 60-second interval is not yet due.
            return ((System.currentTimeMillis() - last) / 1000) >= interval
        }

    /** Seconds since the last load, or -1 if nothing has been loaded yet. */
    val ageSeconds: Long
        get() {
            val last = lastLoadedAt ?: return -1
            return (System.currentTimeMillis() - last) / 1000
        }
}
