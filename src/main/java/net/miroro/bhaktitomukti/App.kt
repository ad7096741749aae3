package net.miroro.bhaktitomukti

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.core.PushNotificationManager
import net.miroro.bhaktitomukti.ui.BrowserScreen
import net.miroro.bhaktitomukti.ui.ConnectionFailed
import net.miroro.bhaktitomukti.ui.HomeScreen
import net.miroro.bhaktitomukti.ui.NewQuestionSheet
import net.miroro.bhaktitomukti.ui.ThreadScreen
import net.miroro.bhaktitomukti.ui.theme.Connect2GodTheme
import net.miroro.bhaktitomukti.ui.theme.Theme
import net.miroro.bhaktitomukti.vm.AppSession
import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel

// How often, while the app stays resumed, the refresh policies are asked whether a load is due.
private const val REFRESH_CHECK_MS = 1_000L

/** The root shell: identity, loading, refresh, server settings and the screens. */
@Composable
fun App() {
    Connect2GodTheme {
        val p = Theme.palette
        val content: ContentViewModel = viewModel()
        val contact: ContactViewModel = viewModel()
        val session: AppSession = viewModel()
        val clientId by session.clientId.collectAsState()
        val bootstrapError by session.bootstrapError.collectAsState()
        val updateRequired by AppSettingsStore.updateRequired.collectAsState()
        val redirectHome by AppSettingsStore.redirectHomeUrl.collectAsState()
        val pendingLink by PushNotificationManager.pendingLink.collectAsState()
        val lifecycleOwner = LocalLifecycleOwner.current
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Held here, so the feed keeps its place when a screen on top of it closes.
        val listState = rememberLazyListState()
        var screen by remember { mutableStateOf<Screen?>(null) }
        var asking by remember { mutableStateOf(false) }

        LaunchedEffect(Unit) { session.bootstrap() }

        // Once the client id is known: on each resume, and every few seconds while resumed, every
        // source whose refresh policy is due loads. Nothing has loaded yet when the id arrives, so
        // the observer's first ON_RESUME loads everything.
        DisposableEffect(lifecycleOwner, clientId) {
            if (clientId == null) return@DisposableEffect onDispose {}
            var refreshing: Job? = null
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> refreshing = scope.launch {
                        while (true) {
                            coroutineScope {
                                rootShellRefresh(content, AppSettingsStore.redirectHomeUrl.value != null, contact)
                            }
                            delay(REFRESH_CHECK_MS)
                        }
                    }
                    Lifecycle.Event.ON_PAUSE -> refreshing?.cancel()
                    else -> {}
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            ObserverDisposable(lifecycleOwner, observer)
        }

        // A notification's link: a conversation opens its thread. Either way the link is handled.
        LaunchedEffect(pendingLink) {
            val (type, id) = pendingLink ?: return@LaunchedEffect
            if (type == "conversation") screen = Screen.Thread(id)
            PushNotificationManager.pendingLink.value = null
        }

        BackHandler(enabled = screen != null) { screen = null }

        Box(Modifier.fillMaxSize().background(p.background1).safeDrawingPadding()) {
            val redirect = redirectHome
            when {
                updateRequired -> UpdateRequired()
                bootstrapError -> ConnectionFailed { session.bootstrap() }
                redirect != null -> BrowserScreen(redirect)
                else -> when (val s = screen) {
                    null -> HomeScreen(
                        listState = listState,
                        content = content,
                        contact = contact,
                        onRefreshAll = { rootShellLoadAll(content, contact) },
                        onOpenThread = { screen = Screen.Thread(it) },
                        onOpenLink = { url, title, external ->
                            if (external) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            else screen = Screen.Browser(url, title)
                        },
                        onAskQuestion = { asking = true },
                    )
                    is Screen.Thread -> ThreadScreen(s.conversationId, contact)
                    is Screen.Browser -> Column(Modifier.fillMaxSize()) {
                        Text(
                            s.title,
                            color = p.primaryText1,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            modifier = Modifier.padding(16.dp),
                        )
                        Box(Modifier.weight(1f)) { BrowserScreen(s.url) }
                    }
                }
            }
        }

        if (asking) NewQuestionSheet(contact) { asking = false }
    }
}

@Composable
private fun UpdateRequired() {
    val p = Theme.palette
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Update required", color = p.primaryText1, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "This version of the app is no longer supported. Please update it to continue.",
            color = p.secondaryText1,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}
