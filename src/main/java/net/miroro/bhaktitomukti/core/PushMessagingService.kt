/*
 * Turns Firebase Cloud Messaging callbacks into app behaviour. Token refreshes go straight to
 * PushNotificationManager, and each received message becomes a system notification on its channel
 * that reopens MainActivity when tapped.
 */
package net.miroro.bhaktitomukti.core

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.miroro.bhaktitomukti.MainActivity
import net.miroro.bhaktitomukti.R

/**
 * FCM entry points: token rotation → the shared [PushNotificationManager],
 * and received data/notification messages → a local system notification.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushNotificationManager.handleNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The title falls back from the notification payload to the data payload, then to the app
        // name. The body falls back the same way, ending at an empty string.
        val title = message.notification?.title ?: message.data["title"] ?: "Connect2God"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // When posting is not allowed, the message is dropped without a notification.
        if (!PushNotificationManager.canPostNotifications(this)) {
            return
        }
        // Masking to 31 bits keeps the Int non-negative. It serves as both request code and
        // notification id, so later messages don't replace earlier ones unless they arrive in the
        // same millisecond.
        val requestCode = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Carry the notification's target into the tap intent.
        message.data["linkType"]?.let { intent.putExtra("linkType", it) }
        message.data["linkId"]?.let { intent.putExtra("linkId", it) }
        // FLAG_IMMUTABLE satisfies Android's required mutability flag. FLAG_UPDATE_CURRENT
        // refreshes extras on any matching intent.
        val pending = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification: Notification = NotificationCompat.Builder(this, PushNotificationManager.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(this).notify(requestCode, notification)
    }
}
