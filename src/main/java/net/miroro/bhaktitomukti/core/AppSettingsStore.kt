package net.miroro.bhaktitomukti.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.BuildConfig
import org.json.JSONObject

// The app-wide holder of what the server has decided, kept in process memory.
object AppSettingsStore {
    private const val PREFS = "c2g.settings"
    private const val KEY_API_OVERRIDE = "apiBaseOverride"

    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _updateRequired = MutableStateFlow(false)
    val updateRequired: StateFlow<Boolean> = _updateRequired.asStateFlow()

    // The whole-app redirect target. Null = normal.
    private val _redirectHomeUrl = MutableStateFlow<String?>(null)
    val redirectHomeUrl: StateFlow<String?> = _redirectHomeUrl.asStateFlow()

    // Whether the ask-question door is shown.
    private val _askQuestionEnabled = MutableStateFlow(true)
    val askQuestionEnabled: StateFlow<Boolean> = _askQuestionEnabled.asStateFlow()

    // The Share button's link from the server (null = hidden).
    private val _shareUrl = MutableStateFlow<String?>(null)
    val shareUrl: StateFlow<String?> = _shareUrl.asStateFlow()

    // the active API root override — consulted when building AppConfig.apiRoot
    @Volatile
    var apiOverride: String? = null
        private set
    private var lastMinVersion: String? = null   // log only on change
    private var installedVersion = "1.0"

    /**
     * Must run before any root is adopted: prefs is lateinit and probeAndAdopt writes to it.
     */
    fun bootstrap(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        apiOverride = prefs.getString(KEY_API_OVERRIDE, null)
        installedVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: installedVersion
    }

    // Applies the server's settings. A new API root is never adopted blindly:
    // probe, and migrate only when the new base answers as a compatible API —
    // otherwise keep the current one.
    fun apply(settings: RemoteSettings?) {
        val min = settings?.androidMinVersion?.trim().orEmpty()
        // A missing previous value compares as "", so going from unset to blank logs nothing. Only
        // real changes are logged.
        if (min != (lastMinVersion ?: "")) {
            lastMinVersion = min.ifEmpty { null }
            log("min version now ${min.ifEmpty { "unset" }}")
        }
        recomputeUpdateRequired(min.ifEmpty { null })

        // redirectHomeURL: only when set to an http(s) link.
        val redirect = settings?.redirectHomeURL?.takeIf { it.startsWith("http") }
        if (redirect != _redirectHomeUrl.value) {
            _redirectHomeUrl.value = redirect
            when (redirect) {
                null -> log("redirect home cleared — back to feed")
                else -> log("redirect home ACTIVE → $redirect")
            }
        }

        // showAskQuestion: anything but the string "false" keeps the door shown.
        val ask = settings?.showAskQuestion != "false"
        if (ask != _askQuestionEnabled.value) {
            _askQuestionEnabled.value = ask
            log("ask-question door ${if (ask) "shown" else "hidden"}")
        }

        // shareUrl: only if the server flips the flag AND delivers a usable link.
        val share = settings?.shareUrl?.trim()?.takeIf {
            // The flag must be exactly "true"; any other value hides the button even when the link
            // is valid.
            settings?.showShareButton == "true" && it.startsWith("http")
        }
        if (share != _shareUrl.value) {
            _shareUrl.value = share
            when (share) {
                null -> log("share button hidden")
                else -> log("share button ACTIVE → $share")
            }
        }

        // Trailing slashes are removed so "$root/v1" gets no double slash and equality with
        // apiRoot holds.
        val newRoot = settings?.redirectAPIUrl?.trim()?.trimEnd('/')
        if (newRoot.isNullOrEmpty() || !newRoot.startsWith("http")) return
        // The root is already in use, so no probe is needed.
        if (newRoot == apiOverride || newRoot == AppConfig.apiRoot) return
        // Only one probe runs at a time. A different root offered during a probe is dropped, not
        // queued.
        if (probing) return
        probing = true
        scope.launch {
            probeAndAdopt(newRoot)
            probing = false
        }
    }

    @Volatile
    private var probing = false

    /**
     * Runs on the IO scope. The override is persisted, then set in memory, then the token is
     * resent, so the resend already targets the new base.
     */
    private fun probeAndAdopt(root: String) {
        // Probe by fetching the generic endpoint from the new root:
        // only a base that answers as a compatible API gets adopted.
        log("probing new API root $root (as $root/${AppConfig.API_VERSION}) …")
        try {
            val raw = NetworkClient.getAbsolute("$root/${AppConfig.API_VERSION}/generic")
            // The parsed result is discarded. A parse failure throws and counts as incompatible.
            GenericResponse.from(JSONObject(raw))
            prefs.edit().putString(KEY_API_OVERRIDE, root).apply()
            apiOverride = root
            log("API root migrated → $root (requests now use $root/${AppConfig.API_VERSION})")
            // Send the push token again to the new base.
            PushNotificationManager.resendTokenAfterBaseChange()
        } catch (e: Exception) {
            log("probe FAILED for $root: ${e.message} — keeping current root")
        }
    }

    private fun recomputeUpdateRequired(min: String?) {
        // Compared against the installed version: on 1.0, a minimum of "1.2" requires an update,
        // but "1.0.0" does not.
        val required = !min.isNullOrEmpty() && isVersionOlder(installedVersion, min)
        if (required != _updateRequired.value) _updateRequired.value = required
        if (required) log("app $installedVersion < required $min — update screen shown")
    }

    // Numeric compare: "1.0" < "1.2", "1.0" == "1.0.0", never lexicographic.
    fun isVersionOlder(a: String, b: String): Boolean {
        // Non-numeric parts count as 0, so "1.x" equals "1.0".
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    private fun log(message: String) {
        if (BuildConfig.DEBUG) Log.d("SETTINGS", message)
    }
}
