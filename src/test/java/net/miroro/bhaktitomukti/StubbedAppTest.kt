package net.miroro.bhaktitomukti

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.PushNotificationManager
import net.miroro.bhaktitomukti.vm.ContentViewModel
import net.miroro.bhaktitomukti.vm.ContactViewModel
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
    // Effects on the main thread, as on a device: the test's own dispatcher would resume the app's
    // loads on IO threads, and state changed there while the main thread measures breaks the list.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    val stub = StubServer()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAppAtStub() {
        // lifecycle keeps the first Application in a static factory for AndroidViewModels; Robolectric
        // makes a new one for each test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // A person's taps put a phone in touch mode; Robolectric starts out of it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppSettingsStore.apply(null)
        NetworkClient.clientId = null
        PushNotificationManager.pendingLink.value = null
        context.getSharedPreferences("c2g.settings", Context.MODE_PRIVATE).edit()
            .putString("apiBaseOverride", stub.apiRoot).commit()
        NetworkClient.bootstrap(context)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        stub.close()
        // Requests still open fail now, and their coroutines post back to the main thread. Those
        // posts run here: Robolectric clears the looper between tests, and a post of Compose's main
        // dispatcher dropped there leaves that dispatcher waiting in every later test.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }

    /** Waits in real time; the paused main looper runs what is due and its clock keeps pace. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /** This view and every view below it. */
    fun View.views(): List<View> =
        listOf(this) + (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } }.orEmpty()

    /** The home list, scrolled until a node with [text] is composed, once it has one. */
    fun scrollTo(text: String) = waitUntil {
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * The home feed in, shown from its top. Rows are keyed, so the list holds on to the first row in
     * view: when myfeed answers before generic, the list would stay at the personal post. The list
     * is scrolled only once the feeds and conversations are in, as a scroll that meets a change of
     * rows in the same frame fails inside the lazy list.
     */
    fun waitForFeed() {
        waitUntil {
            val content = model(ContentViewModel::class.java)
            listOf(content.genericPolicy, content.myfeedPolicy, model(ContactViewModel::class.java).policy)
                .all { it.lastLoadedAt != null }
        }
        // Again while the top row is missing: a scroll that came before the list took in the last
        // rows leaves it at the row it held.
        waitUntil {
            compose.onAllNodesWithText("Welcome to the community").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0).let { false }
        }
    }

    /** The activity's view model of [type], the one App gets. */
    fun <T : ViewModel> model(type: Class<T>): T {
        lateinit var model: T
        scenario!!.onActivity { model = ViewModelProvider(it)[type] }
        return model
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
