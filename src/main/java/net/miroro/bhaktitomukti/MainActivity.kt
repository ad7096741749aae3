/*
 * Entry activity that sets up networking and push notifications, records any notification link
 * from its launching or later intents, then shows the Compose App UI.
 */
package net.miroro.bhaktitomukti

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.PushNotificationManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkClient.bootstrap(applicationContext)
        PushNotificationManager.configure(this)
        // Runs before setContent, so a link from the launching intent is already stored when App
        // first composes.
        consumeNotificationLink(intent)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to an existing instance go through the same link check.
        consumeNotificationLink(intent)
    }

    // Hands a link carried by a notification over to the UI, if both parts are present.
    private fun consumeNotificationLink(intent: Intent?) {
        val type = intent?.getStringExtra("linkType") ?: return
        val id = intent.getStringExtra("linkId") ?: return
        PushNotificationManager.pendingLink.value = type to id
    }
}
