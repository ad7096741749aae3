package net.miroro.bhaktitomukti

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.ApiException
import net.miroro.bhaktitomukti.core.ClientIdentity
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.vm.ContactViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactTest : StubbedAppTest() {
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openSheet() {
        waitForFeed()
        scrollTo("Ask a question")
        compose.onNodeWithText("Ask a question").performClick()
    }

    /** A conversation of this device (whose id the app then reuses) that the team has answered. */
    private fun answeredConversation(): String = runBlocking {
        NetworkClient.clientId = ClientIdentity.obtain(context)
        val body = JSONObject().put("subject", "Class times").put("body", "When is the class?")
        JSONObject(NetworkClient.post("conversations", body)).getString("conversationId")
            .also { stub.teamReply(it, "Tuesdays at seven.") }
    }

    @Test
    fun questionIsSentAndTheNameRemembered() {
        launch()
        openSheet()
        compose.onNodeWithText("Send").assertIsNotEnabled()
        field("Name").performTextInput("Asha")
        field("Subject").performTextInput("Parking")
        field("Your question").performTextInput("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
        field("Your question").performTextInput("Where can I park?")
        compose.onNodeWithText("Send").performClick()
        waitForText("Awaiting reply")
        compose.onNodeWithText("Parking").assertExists()
        compose.onNodeWithText("Ask a question").performClick()
        field("Asha").assertExists()
    }

    @Test
    fun failedSendIsShownInTheSheet() {
        launch()
        openSheet()
        stub.close()
        field("Your question").performTextInput("Anyone there?")
        compose.onNodeWithText("Send").performClick()
        waitForText(ApiException(ApiException.Kind.OFFLINE).message)
    }

    @Test
    fun submitGivesTheNewIdOrTheServersMessages() = runBlocking {
        val model = ContactViewModel()
        NetworkClient.clientId = ClientIdentity.obtain(context)
        assertNotNull(model.submit(null, "Hello", "Asha"))
        assertEquals(1, model.conversations.value.size)
        NetworkClient.clientId = "not-registered"
        assertNull(model.submit(null, "Hello", null))
        assertEquals("This device isn't registered yet.", model.errorMessage.value)
        stub.close()
        assertNull(model.submit(null, "Hello", null))
        assertEquals(ApiException(ApiException.Kind.OFFLINE).message, model.errorMessage.value)
    }

    @Test
    fun conversationOpensItsThreadWhereAReplyAppears() {
        answeredConversation()
        launch()
        waitForFeed()
        scrollTo("Class times")
        compose.onNodeWithText("Answered").assertExists()
        compose.onNodeWithText("Class times").performClick()
        waitForText("Tuesdays at seven.")
        compose.onNodeWithText("When is the class?").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Thank you!")
        compose.onNodeWithContentDescription("Send").performClick()
        waitUntil { compose.onAllNodes(hasText("Thank you!") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun closedThreadHidesTheReplyRow() {
        stub.closeConversation(answeredConversation())
        launch()
        waitForFeed()
        scrollTo("Closed")
        compose.onNodeWithText("Class times").performClick()
        waitForText("This conversation is closed. You're welcome to start a new one.")
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }
}
