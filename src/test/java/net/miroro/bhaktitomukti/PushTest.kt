/*
 * Runs the push service in Robolectric against the stub server and reads what it posts through the
 * shadow NotificationManager. A data-only message becomes a notification whose tap intent carries
 * the link, and launching MainActivity with that intent opens the conversation and clears the
 * pending link. Posting needs POST_NOTIFICATIONS. onNewToken sends a token only once NetworkClient
 * has a client id, and only when the token has changed.
 */
package net.miroro.bhaktitomukti

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.ClientIdentity
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.PushMessagingService
import net.miroro.bhaktitomukti.core.PushNotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : StubbedAppTest() {
    /**
     * Each read builds and creates a new service instance, so whatever a test expects to last
     * between calls, such as the saved token, has to live outside it.
     */
    private val service get() = Robolectric.buildService(PushMessagingService::class.java).create().get()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Only data entries are added, with no notification payload, so title, body and link all reach
     * onMessageReceived as data keys.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.example").apply { data.forEach { addData(it.first, it.second) } }.build()

    @Test
    fun incomingMessageNotifiesAndItsTapOpensTheLinkedThread() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The conversation is created through the real client so the stub knows its id and can
        // answer in it; that needs a client id first.
        val conversationId = runBlocking {
            NetworkClient.clientId = ClientIdentity.obtain(context)
            JSONObject(NetworkClient.post("conversations", JSONObject().put("body", "Is there parking?")))
                .getString("conversationId")
        }
        stub.teamReply(conversationId, "Yes, behind the hall.")
        service.onMessageReceived(
            message("title" to "New reply", "body" to "The team answered", "linkType" to "conversation", "linkId" to conversationId),
        )
        val notification = notifications.single()
        assertEquals("New reply", shadowOf(notification).contentTitle)
        val tap: Intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(conversationId, tap.getStringExtra("linkId"))

        // The saved tap intent is aimed at MainActivity and launched; the reply showing proves the
        // link was followed, and pendingLink is expected back at null once handled.
        launch(tap.setClass(context, MainActivity::class.java))
        waitForText("Yes, behind the hall.")
        assertNull(PushNotificationManager.pendingLink.value)
    }

    @Test
    fun titleAndBodyFallBackAndNothingIsPostedWithoutPermission() {
        service.onMessageReceived(message("title" to "Hidden"))
        assertTrue(notifications.isEmpty())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message with no data: the title falls back to the app's own fixed title and the body
        // to an empty string.
        service.onMessageReceived(message())
        val shown = shadowOf(notifications.single())
        assertEquals("Connect2God", shown.contentTitle)
        assertEquals("", shown.contentText)
        assertEquals(R.drawable.ic_stat_notification, notifications.single().smallIcon.resId)
    }

    @Test
    fun tokenIsSentOnlyWithAClientIdAndOnlyWhenChanged() {
        fun sent() = stub.requests.count { it == "POST /api/v1/push-token" }
        // No client id is set yet, so this call must send nothing, which the count of one below
        // checks.
        service.onNewToken("token-1")
        val clientId = runBlocking { ClientIdentity.obtain(context) }
        NetworkClient.clientId = clientId
        service.onNewToken("token-1")
        // Waits until the token is saved in c2g.push before the request count is read.
        waitUntil { context.getSharedPreferences("c2g.push", 0).getString("pushToken", null) == "token-1" }
        assertEquals(1, sent())
        assertEquals("token-1", stub.pushToken(clientId))
        service.onNewToken("token-1")
        // Lets the main looper run once, so a repeat send would have had its turn before the count
        // is checked again.
        waitUntil { true }
        assertEquals(1, sent())
    }
}
