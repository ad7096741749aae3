package net.miroro.bhaktitomukti

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.PushNotificationManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * A stub server on 127.0.0.1 that the app is pointed at through its own setting, and the app's
 * process-wide objects set back between tests (Robolectric keeps them across tests).
 */
abstract class StubbedAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val stub = StubServer()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAppAtStub() {
        AppSettingsStore.apply(null)
        NetworkClient.clientId = null
        PushNotificationManager.pendingLink.value = null
        context.getSharedPreferences("c2g.settings", Context.MODE_PRIVATE).edit()
            .putString("apiBaseOverride", stub.apiRoot).commit()
        NetworkClient.bootstrap(context)
    }

    @After
    fun stopStub() = stub.close()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits in real time; the paused main looper runs what is due and its clock keeps pace. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /** The home list, scrolled until a node with [text] is composed. */
    fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
