/*
 * The start: runs the real app in its Android host here (Robolectric) against the stub server in
 * stubs/, prints the text on screen and writes a screenshot of the window to target/. It is run by
 * the README's start command (mvn -B test -Dtest=StartApp), not by the test command.
 */
package net.miroro.bhaktitomukti

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import net.miroro.bhaktitomukti.vm.ContentViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer().use { stub ->
            // The app's own setting for its API root, pointed at the stub on 127.0.0.1.
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("c2g.settings", Context.MODE_PRIVATE).edit()
                .putString("apiBaseOverride", stub.apiRoot).commit()
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            lateinit var content: ContentViewModel
            scenario.onActivity { content = ViewModelProvider(it)[ContentViewModel::class.java] }
            // The first screen has loaded once its spinner is gone and both of the feed's sources
            // (generic and myfeed, which answer in either order) are in.
            compose.waitUntil(30_000) {
                // The main looper is paused here: run what is due and move its clock on with the
                // real one, so the app's work posted back from its IO threads gets done.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                    .fetchSemanticsNodes().isEmpty() &&
                    content.genericPolicy.lastLoadedAt != null && content.myfeedPolicy.lastLoadedAt != null
            }
            val texts = linkedSetOf<String>()
            fun readScreen() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                .forEach { texts += it }
            readScreen()
            // The home list composes only what is in view: scroll it item by item.
            val list = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
            var index = 0
            while (runCatching { list.performScrollToIndex(index++) }.isSuccess) readScreen()
            println("── On screen ──")
            texts.forEach { println(it) }
            runCatching { list.performScrollToIndex(0) }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("── Screenshot: ${out.absolutePath}")
            }
        }
    }
}
