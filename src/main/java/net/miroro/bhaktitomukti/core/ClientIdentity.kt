package net.miroro.bhaktitomukti.core

import android.content.Context
import org.json.JSONObject

object ClientIdentity {
    private const val PREFS = "c2g.identity"
    private const val KEY_CLIENT_ID = "clientId"

    fun saved(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CLIENT_ID, null)

    // Returns the saved id, or mints one with the server and saves it.
    suspend fun obtain(context: Context): String {
        // A saved id is returned with no network call.
        saved(context)?.let { return it }
        val body = JSONObject().put("platform", "android").toString()
        val raw = NetworkClient.rawPost("clients", body)
        // The id is saved only after the server answers with clientId. A failed call or a missing
        // field throws, and nothing is stored.
        val id = JSONObject(raw).getString("clientId")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_CLIENT_ID, id).apply()
        return id
    }

    // Forgets the saved id and mints a fresh one.
    suspend fun renew(context: Context): String {
        // Removed first so obtain cannot return the old id. apply() updates the in-memory
        // preferences at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_CLIENT_ID).apply()
        return obtain(context)
    }
}
