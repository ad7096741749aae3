/*
 * Sets up push delivery for the app: configure prepares a notification channel and a permission
 * launcher, then runs a delayed permission check that leads into the token fetch. The Firebase
 * token is handed to handleNewToken, which uploads it on a background coroutine and records it in
 * shared preferences only after the upload succeeds. The stored token is shared state, and
 * resendTokenAfterBaseChange clears it to force a fresh upload.
 */
package net.miroro.bhaktitomukti.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.BuildConfig
import org.json.JSONObject

/**
 * Push notifications. The permission prompt is scheduled 15 seconds after configuration; once
 * the permission is present we fetch the FCM token and, if it differs from the stored one, send
 * it to the server and store it.
 */
object PushNotificationManager {
    /**
     * Public, unlike the other constants, so code outside this object can name the channel that
     * createChannel registers.
     */
    const val CHANNEL_ID = "c2g.default"
    /**
     * PREFS names the preferences file and KEY_TOKEN holds the last token the server accepted;
     * handleNewToken compares against it and resendTokenAfterBaseChange removes it.
     */
    private const val PREFS = "c2g.push"
    private const val KEY_TOKEN = "pushToken"
    private const val PERMISSION_DELAY_MS = 15_000L

    /**
     * Not tied to any activity, so an upload keeps running after the screen closes; SupervisorJob
     * keeps one failed upload from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Holds the application context rather than the activity, so this singleton keeps no activity
     * alive; fetchToken and resendTokenAfterBaseChange quietly do nothing while it is null, that
     * is, before configure runs.
     */
    private var appContext: Context? = null

    /** Pending notification link, if any. */
    val pendingLink = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Order matters: the context and launcher must be set before the delayed check can use them.
     */
    fun configure(activity: ComponentActivity) {
        appContext = activity.applicationContext
        createChannel(activity)

        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                if (BuildConfig.DEBUG) Log.d("PUSH", "✅ Push permission granted — fetching FCM token")
                fetchToken()
            } else {
                if (BuildConfig.DEBUG) Log.d("PUSH", "❌ Push permission denied")
            }
        }

        // Don't ask right away — show the prompt 15 seconds in.
        if (BuildConfig.DEBUG) Log.d("PUSH", "⏳ Scheduling push permission request in 15s")
        // Runs in the activity's lifecycleScope, so if the activity is destroyed within the 15
        // seconds the coroutine is cancelled and no prompt appears for that activity.
        activity.lifecycleScope.launch {
            delay(PERMISSION_DELAY_MS)
            requestPermissionOrProceed(activity)
        }
    }

    private fun requestPermissionOrProceed(context: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older devices, or when
        // it is already granted, the token is fetched directly.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (BuildConfig.DEBUG) Log.d("PUSH", "🔔 Requesting push notification permission")
            // The answer arrives in the callback registered in configure.
            permissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            fetchToken()
        }
    }

    private fun fetchToken() {
        val context = appContext ?: return
        // Without a configured Firebase app, skip push registration gracefully.
        if (FirebaseApp.getApps(context).isEmpty()) {
            if (BuildConfig.DEBUG) Log.d("PUSH", "⚠️ Firebase not configured (google-services.json missing) — skipping push registration")
            return
        }
        // The token request is asynchronous, and a failure only logs, so there is no retry until
        // fetchToken is called again.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> handleNewToken(context, token) }
            .addOnFailureListener { e -> if (BuildConfig.DEBUG) Log.d("PUSH", "❌ Failed to fetch FCM token: $e") }
    }

    fun handleNewToken(context: Context, token: String) {
        if (BuildConfig.DEBUG) Log.d("PUSH", "📱 Received push token: $token")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // On the first run nothing is stored, so the null from getString never equals the token
        // and it is uploaded.
        if (token == prefs.getString(KEY_TOKEN, null)) {
            if (BuildConfig.DEBUG) Log.d("PUSH", "✓ Push token unchanged — nothing to do")
            return          // only update the server when the token actually changed
        }
        val clientId = NetworkClient.clientId
        // Nothing is stored on this path, so the same token still counts as new the next time it
        // arrives.
        if (clientId == null) {
            if (BuildConfig.DEBUG) Log.d("PUSH", "⚠️ No client id yet — token syncs on next launch")
            return
        }
        if (BuildConfig.DEBUG) Log.d("PUSH", "🌐 Updating push token on server…")
        scope.launch {
            try {
                NetworkClient.post("push-token", JSONObject().put("token", token).put("os", "android"))
                // Saved only after post returns without throwing, so any failed upload is tried
                // again on the next fetch.
                prefs.edit().putString(KEY_TOKEN, token).apply()
                if (BuildConfig.DEBUG) Log.d("PUSH", "✅ Push token updated on server and saved locally")
            } catch (e: Exception) {
                // Leave the stored token untouched.
                if (BuildConfig.DEBUG) Log.d("PUSH", "❌ Failed to update push token on server: ${e.message}")
            }
        }
    }

    /** API base changed: forget the stored token and re-register it with the new server. */
    fun resendTokenAfterBaseChange() {
        val context = appContext ?: return
        // With the key removed the stored value is null, so even an unchanged token is uploaded to
        // the new server.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
        if (BuildConfig.DEBUG) Log.d("PUSH", "🔁 API base changed — re-registering push token with the new server")
        fetchToken()
    }

    /**
     * Uses the same API 33 rule as requestPermissionOrProceed, so it returns true on every older
     * device.
     */
    fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Android keeps a channel's importance once it exists, so calling this again on each configure
     * changes only its name and description.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Community updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Posts, events and replies from the community" }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
