package net.miroro.bhaktitomukti.core

import net.miroro.bhaktitomukti.BuildConfig

object AppConfig {
    // Android emulator -> the machine running the API.
    const val DEV_ROOT = "http://10.0.2.2:3000/api"
    const val PRODUCTION_ROOT = "https://api-server.example/api"

    // Debug builds use the production API by default. Flip to false
    // to point at DEV_ROOT instead.
    const val USE_PRODUCTION_IN_DEBUG = true

    private val defaultRoot =
        if (BuildConfig.DEBUG && !USE_PRODUCTION_IN_DEBUG) DEV_ROOT else PRODUCTION_ROOT

    // A root adopted from the server's settings overrides the default.
    val apiRoot: String
        get() = AppSettingsStore.apiOverride ?: defaultRoot

    /**
     * A getter, not a stored value, so an adopted override takes effect on the next read, e.g.
     * root + "/v1".
     */
    val API_BASE: String
        get() = "$apiRoot/${API_VERSION}"

    val serverRoot: String
        get() = apiRoot.removeSuffix("/api")

    // Absolute URLs pass through; the API's root-relative paths get the origin.
    fun resolve(path: String): String =
        if (path.startsWith("http")) path else serverRoot + path

    const val API_VERSION = "v1"
}
