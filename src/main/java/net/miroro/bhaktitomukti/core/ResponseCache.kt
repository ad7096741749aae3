package net.miroro.bhaktitomukti.core

import android.content.Context
import java.io.File

// JSON snapshot per path (api-snapshots/{path}.json in the cache dir), read back together
// with its age in seconds.
class ResponseCache(context: Context) {
    private val dir = File(context.cacheDir, "api-snapshots").apply { mkdirs() }

    fun readWithAge(path: String): Pair<String, Long>? {
        val file = file(path)
        if (!file.exists()) return null
        // An unreadable file is treated the same as a missing one.
        val text = try {
            file.readText()
        } catch (e: Exception) {
            return null
        }
        // The age comes from the file's modification time, so a clock moved backwards can give a
        // negative age.
        val ageSeconds = (System.currentTimeMillis() - file.lastModified()) / 1000
        return text to ageSeconds
    }

    fun write(path: String, data: String) {
        try {
            file(path).writeText(data)
        } catch (e: Exception) {
            // Cache write failures are non-fatal.
        }
    }

    /**
     * "/" becomes "_", so "a/b" and "a_b" share one file.
     */
    private fun file(path: String): File =
        File(dir, path.replace("/", "_") + ".json")
}
