package net.miroro.bhaktitomukti

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : StubbedAppTest() {
    @Test
    fun startObtainsClientIdAndShowsTheFeed() {
        launch()
        waitForFeed()
        scrollTo("Which day suits the study circle?")
        scrollTo("A community walking together in devotion.")
        scrollTo("We'd love to hear from you!")
    }

    @Test
    fun threeFailedTriesForAClientIdShowConnectionFailed() {
        stub.close()
        launch()
        waitForText("We couldn't reach the community just now.")
        compose.onNodeWithText("Retry").assertExists()
    }
}
