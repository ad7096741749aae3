/*
 * Renders the home screen as one pull-to-refresh list built from view-model and settings flows:
 * feed posts by load state, polls with any vote error, an about section split into paragraphs with
 * a share button, an ask-a-question card, and the user's conversations. Each flow is collected as
 * Compose state, so any new emission recomposes the screen and rebuilds the list items. Pulling to
 * refresh runs the caller's onRefreshAll in a scope tied to this composition, while a local flag
 * drives the spinner. The smaller composables below supply the section headers, the empty and
 * failure states, and button labels that share one text style.
 */
package net.miroro.bhaktitomukti.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.R
import net.miroro.bhaktitomukti.core.AppSettingsStore
import net.miroro.bhaktitomukti.ui.theme.Theme
import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel
import net.miroro.bhaktitomukti.vm.LoadState

/**
 * Sections always appear in the same order: feed, polls, about, ask, conversations, then the
 * footer. Navigation and link handling go back to the caller through the callbacks, so this
 * composable holds no screen state apart from the refresh flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    listState: LazyListState,
    content: ContentViewModel,
    contact: ContactViewModel,
    onRefreshAll: suspend () -> Unit,
    onOpenThread: (String) -> Unit,
    onOpenLink: (String, String, Boolean) -> Unit,
    onAskQuestion: () -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    // This flag belongs only to this composition and is not derived from postsState, so the pull
    // spinner tracks onRefreshAll alone and not the feed's own Loading state.
    var refreshing by remember { mutableStateOf(false) }
    val postsState by content.postsState.collectAsState()
    val polls by content.polls.collectAsState()
    val voteError by content.voteError.collectAsState()
    val about by content.about.collectAsState()
    val conversations by contact.conversations.collectAsState()
    val canAsk by contact.canAsk.collectAsState()
    // The ask card needs both this global setting and the contact view model's canAsk; either one
    // being false hides the whole section.
    val askEnabled by AppSettingsStore.askQuestionEnabled.collectAsState()
    val shareUrl by AppSettingsStore.shareUrl.collectAsState()
    val ctx = LocalContext.current

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // The flag is set inside the launched coroutine rather than in onRefresh itself,
                // so it flips in the same place that the finally block resets it.
                refreshing = true
                // The finally block clears the spinner even if onRefreshAll throws or the
                // coroutine is cancelled, for example when this composable leaves the composition
                // and rememberCoroutineScope cancels its jobs.
                try { onRefreshAll() } finally { refreshing = false }
            }
        },
        modifier = Modifier.fillMaxSize().background(p.background1),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── Feed ──────────────────────────────────────────────────────────
            when (val s = postsState) {
                is LoadState.Loading -> item {
                    // While loading, the feed is a single centered spinner item with 50dp of
                    // vertical padding, so the sections below it still render under the spinner.
                    Box(Modifier.fillMaxWidth().padding(vertical = 50.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = p.primary1)
                    }
                }
                is LoadState.Failed -> item {
                    // Retry reloads the whole feed.
                    ConnectionFailed { scope.launch { content.loadAll() } }
                }
                is LoadState.Loaded -> {
                    // A Loaded result with no posts shows the calm placeholder, so an empty feed
                    // looks different from a failed one.
                    if (s.value.isEmpty()) {
                        item { CalmEmptyState() }
                    } else {
                        // Keys let the list keep each item's identity when posts are reordered.
                        // Lazy list keys must be unique across the whole LazyColumn, so post, poll
                        // and conversation keys must never collide.
                        items(s.value, key = { it.key }) { post ->
                            PostCard(post, onOpenLink)
                        }
                    }
                }
            }

            // ── Polls ─────────────────────────────────────────────────────────
            if (polls.isNotEmpty()) {
                // The vote error appears only while there are polls to show. If polls is empty, a
                // pending error stays hidden.
                voteError?.let { err ->
                    item { Text(err, color = p.secondary2, fontSize = 14.sp) }
                }
                // A tap sends the poll's pollId and the chosen optionId to content.vote. Any
                // updated counts or failure come back through the polls and voteError flows, not
                // through this callback.
                items(polls, key = { it.key }) { poll ->
                    PollCard(poll) { optionId -> content.vote(poll.pollId, optionId) }
                }
            }

            // ── About ─────────────────────────────────────────────────────────
            val aboutText = about
            // A null or empty about text hides the whole section, including the share button. Text
            // made only of whitespace passes this check but yields no paragraphs, so the header
            // and logo card show with no hero line.
            if (!aboutText.isNullOrEmpty()) {
                // Paragraphs are separated by blank lines. For example, "Welcome.\n\n  Our path
                // \n\n\n\nEnd" splits into "Welcome.", "  Our path ", "" and "End"; trimming and
                // filtering leave three paragraphs. A single newline stays inside its paragraph.
                val paragraphs = aboutText.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }

                item { SectionHeader("About") }

                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = p.background2,
                        shadowElevation = 2.dp,
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The logo is decorative and has a null content description. The same
                            // 20dp shape is used for the clip and the border so the outline
                            // follows the clipped corners.
                            Image(
                                painter = painterResource(R.drawable.app_logo),
                                contentDescription = null,
                                modifier = Modifier.size(80.dp).clip(RoundedCornerShape(20.dp))
                                    .border(1.dp, p.primary1.copy(alpha = 0.4f), RoundedCornerShape(20.dp)),
                            )
                            // The first paragraph becomes the centered serif hero line under the
                            // logo. Every later paragraph goes to the second card.
                            paragraphs.firstOrNull()?.let { hero ->
                                Text(
                                    hero,
                                    color = p.primaryText1,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FontFamily.Serif,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 24.sp,
                                )
                            }
                        }
                    }
                }

                // With only one paragraph, the list is empty and the second card is skipped
                // entirely.
                val rest = paragraphs.drop(1)
                if (rest.isNotEmpty()) {
                    item {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(20.dp),
                            color = p.background2,
                            shadowElevation = 2.dp,
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                rest.forEach { para ->
                                    Text(
                                        para,
                                        color = p.primaryText2,
                                        fontSize = 15.sp,
                                        lineHeight = 22.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                // The share button lives inside the about block, so a share URL is never offered
                // while the about text is missing.
                shareUrl?.let { url ->
                    item {
                        // The gradient is painted by the background modifier, and the container
                        // color is transparent so the button's own fill does not cover it.
                        Button(
                            onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, url)
                                }
                                ctx.startActivity(Intent.createChooser(intent, null))
                            },
                            modifier = Modifier.fillMaxWidth().background(
                                Brush.linearGradient(listOf(p.primary1, p.primary2)),
                                RoundedCornerShape(24.dp),
                            ),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        ) { ShareLabel() }
                    }
                }
            }

            // ── Ask a Question ────────────────────────────────────────────────
            if (canAsk && askEnabled) {
                // The heading and the card are separate list items, so they scroll and recycle on
                // their own.
                item { AskQuestionHeading() }
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = p.background2,
                        shadowElevation = 2.dp,
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "We'd love to hear from you!",
                                color = p.primaryText1,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Serif,
                            )
                            Text(
                                "Your question goes privately to the team. No account needed.",
                                color = p.secondaryText1,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            // The button uses the same transparent-container-over-gradient method
                            // as the share button, with smaller 16dp corners.
                            Button(
                                onClick = onAskQuestion,
                                modifier = Modifier.fillMaxWidth().background(
                                    Brush.linearGradient(listOf(p.primary1, p.primary2)),
                                    RoundedCornerShape(16.dp),
                                ),
                                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                            ) { AskQuestionLabel() }
                        }
                    }
                }
            }

            // ── My Conversations ──────────────────────────────────────────────
            items(conversations, key = { it.convId }) { conv ->
                ConversationRow(conv.subject, conv.status, conv.unread) { onOpenThread(conv.convId) }
            }
            // The footer is always added, even when there are no conversations above it.
            item { ConversationsFooter() }
        }
    }
}

/**
 * Shows the title in uppercase and spaced out, followed by a 1dp rule that takes the rest of the
 * row width and fades from 45% opacity to transparent.
 */
@Composable
fun SectionHeader(title: String) {
    val p = Theme.palette
    Row(
        modifier = Modifier.padding(top = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title.uppercase(),
            color = p.secondary1,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.8.sp,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) makes the line fill whatever width the label and spacer leave, so its length
        // changes with the title.
        Box(
            Modifier.weight(1f).height(1.dp).background(
                Brush.horizontalGradient(listOf(p.secondary1.copy(alpha = 0.45f), p.secondary1.copy(alpha = 0f))),
            ),
        )
    }
}

/**
 * Shown only for a loaded but empty feed, this is a rounded card with a short message inside.
 */
@Composable
fun CalmEmptyState() {
    val p = Theme.palette
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = p.background2,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 30.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("A quiet moment", color = p.primaryText1, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text("Nothing new right now. A good time to breathe.", color = p.secondaryText1, fontSize = 14.sp)
        }
    }
}

/**
 * The action comes from the caller. HomeScreen passes a coroutine that reloads all content through
 * content.loadAll.
 */
@Composable
fun ConnectionFailed(retry: () -> Unit) {
    val p = Theme.palette
    Column(
        modifier = Modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "We couldn't reach the community just now.",
            color = p.secondaryText1,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Button(onClick = retry, colors = ButtonDefaults.buttonColors(containerColor = p.primary1)) {
            RetryLabel()
        }
    }
}

/**
 * One text style is shared by every button label: textOnColor in semibold, chosen to read on the
 * solid and gradient button backgrounds.
 */
@Composable
private fun ButtonLabel(text: String) {
    Text(text, color = Theme.palette.textOnColor, fontWeight = FontWeight.SemiBold)
}

@Composable
fun ShareLabel() = ButtonLabel("Share the app")

@Composable
fun AskQuestionLabel() = ButtonLabel("Ask a question")

@Composable
fun RetryLabel() = ButtonLabel("Retry")

/**
 * Reuses the section header so the ask section matches the About heading.
 */
@Composable
fun AskQuestionHeading() {
    SectionHeader("Ask a Question")
}

/**
 * Centered small print that points users to their conversations for the team's replies.
 */
@Composable
fun ConversationsFooter() {
    Text(
        "Replies from the team appear in your conversations.",
        color = Theme.palette.secondaryText1,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
    )
}
