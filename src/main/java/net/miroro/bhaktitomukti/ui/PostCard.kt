/*
 * Renders one feed post as a rounded card. Its swipeable media galleries sit on top, followed by a
 * kind badge, event date, title, description, polls, documents, links, RSVP buttons and a share
 * icon. PostCard lays out these sections and hands each to a smaller composable. The caller's
 * onOpenLink callback (url, title, external flag) reaches the document rows and LinkRow, so the
 * caller decides how content opens. RsvpRow and ShareRow call NetworkClient themselves: RSVP posts
 * the chosen answer and keeps it as local state, and share pings the server before opening the
 * system share sheet.
 */
package net.miroro.bhaktitomukti.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.core.AppConfig
import net.miroro.bhaktitomukti.core.Attachment
import net.miroro.bhaktitomukti.core.Link
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.Post
import net.miroro.bhaktitomukti.ui.theme.PostKind
import net.miroro.bhaktitomukti.ui.theme.Theme
import org.json.JSONObject

// ── Post card ───────────────────────────────────────────────────────────────

@Composable
fun PostCard(post: Post, onOpenLink: (String, String, Boolean) -> Unit) {
    val p = Theme.palette
    // Alert posts get a border tinted with secondary2 at 38% alpha. It uses the same 20dp rounded
    // shape as the Surface, so the outline follows the clipped corners.
    Surface(
        modifier = if (post.type == "alert")
            Modifier.fillMaxWidth().border(1.dp, p.secondary2.copy(alpha = 0.38f), RoundedCornerShape(20.dp))
        else Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = p.background2,
        shadowElevation = 2.dp,
    ) {
        Column {
            // Swipeable gallery: every image/video renders full-bleed & edge-to-edge.
            post.mediaStacks.forEachIndexed { idx, stack ->
                if (idx > 0) Spacer(Modifier.height(6.dp))
                // Each media stack becomes its own pager, with 6dp between stacks. A post with no
                // stacks shows no media at all.
                MediaPager(stack, onOpenLink)
            }

            // The spacedBy(10dp) gap also applies around the 4dp spacers at the start and end, so
            // the text block gets extra breathing room top and bottom.
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Spacer(Modifier.height(4.dp))
                // Kind eyebrow (Announcement / Event).
                if (post.type == "announcement" || post.type == "event") {
                    // The pill only appears for "announcement" and "event". Alerts and any other
                    // type go straight to the title.
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(p.primary1.copy(alpha = 0.12f))
                            .border(1.dp, p.primary1.copy(alpha = 0.30f), CircleShape)
                            .padding(horizontal = 11.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Events show a calendar icon and announcements a bell. The icon has no
                        // content description because the text label beside it carries the
                        // meaning.
                        Icon(
                            if (post.type == "event") Icons.Filled.DateRange else Icons.Filled.Notifications,
                            null,
                            Modifier.size(14.dp),
                            tint = p.primary2,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            PostKind.label(post.type).uppercase(),
                            color = p.primary2,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.4.sp,
                        )
                    }
                }
                // Event date badge.
                if (post.type == "event" && post.eventDate != null) {
                    // The badge needs both the event type and a non-null eventDate. An event
                    // without a date simply skips it.
                    EventDateBadge(post.eventDate, post.orgTimezone)
                }
                // A null title is skipped, but an empty string still renders an empty Text. The
                // description below checks for both null and empty.
                post.title?.let {
                    Text(
                        it,
                        color = p.primaryText1,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 27.sp,
                    )
                }
                if (!post.description.isNullOrEmpty()) {
                    Text(
                        post.description,
                        color = p.primaryText2,
                        style = MaterialTheme.typography.bodyLarge,
                        lineHeight = 22.sp,
                    )
                }
                // Embedded polls, documents and links — scoped to this post.
                post.polls.forEach { poll -> EmbeddedPoll(poll) }
                // Every document row is labelled "PDF" and falls back to the title "Document". It
                // opens in-app (external = false) using the URL after AppConfig.resolve.
                post.documents.forEach { doc ->
                    MediaRow(
                        Icons.Filled.Info,
                        p.primary1,
                        doc.title ?: "Document",
                        "PDF",
                        false,
                    ) { onOpenLink(AppConfig.resolve(doc.url), doc.title ?: "Document", false) }
                }
                post.links.forEach { link -> LinkRow(link, onOpenLink) }
                // The RSVP buttons show only for events with rsvpEnabled. The server-side myRsvp
                // seeds the initial highlight.
                if (post.type == "event" && post.rsvpEnabled) {
                    RsvpRow(post.postId, post.myRsvp)
                }
                // The share row is shown on every post, whatever its type.
                ShareRow(post)
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Swipeable per-post media gallery. Images render full-bleed (edge to edge) and
 * are cropped to fill a uniform 230dp-tall canvas so every image and video shares
 * the same shape. Swiping pages between them; tapping an image opens the image
 * viewer. Videos play inside the pager.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun MediaPager(stack: List<Attachment>, onOpenLink: (String, String, Boolean) -> Unit) {
    // Null means the image viewer is closed. A number is an index into allImages, not into stack.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    // The viewer only receives images, so tapped positions are counted among images alone. For
    // example, in [video, image, image], tapping the third page opens the viewer at index 1.
    val allImages = stack.filter { it.kind in listOf("image", "image_url") }
    // There is one page per attachment, including kinds that render nothing.
    val pagerState = rememberPagerState { stack.size }

    Box(contentAlignment = Alignment.TopStart) {
        // Uniform-height canvas so every image/video shares the same shape.
        HorizontalPager(state = pagerState) { page ->
            val a = stack[page]
            // An unrecognised kind falls to else and shows an empty page. That page still counts
            // in the pager and in the counter.
            when (a.kind) {
                // ContentScale.Crop fills the whole box edge-to-edge (no side
                // bars for portrait/landscape), centre-cropping the overflow.
                "image_url", "image" ->
                    AsyncImage(
                        model = AppConfig.resolve(a.url),
                        contentDescription = a.altText ?: a.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(230.dp)
                            .clickable { viewerIndex = allImages.indexOf(a).coerceAtLeast(0) },
                        contentScale = ContentScale.Crop,
                    )
                "video_upload", "video_url" ->
                    Box(
                        Modifier.fillMaxWidth().height(230.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Uploaded and URL videos go through AppConfig.resolve. Embedded videos
                        // below pass their raw url to YouTubeInlinePlayer instead.
                        InlineVideoPlayer(AppConfig.resolve(a.url))
                    }
                "video_embed" ->
                    Box(
                        Modifier.fillMaxWidth().height(230.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        YouTubeInlinePlayer(a.url)
                    }
                else -> {}
            }
        }

        // Page indicator (counter) when there is more than one item.
        if (stack.size > 1) {
            // The counter is 1-based: currentPage 0 of a 3-item stack reads "1/3". It is drawn
            // over the pager's top-right corner inside the same Box.
            Text(
                "${pagerState.currentPage + 1}/${stack.size}",
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The viewer is composed outside the pager Box. Dismissing it resets viewerIndex to null,
    // which removes it again.
    viewerIndex?.let { idx ->
        ImageViewer(allImages, idx) { viewerIndex = null }
    }
}

@Composable
fun EventDateBadge(date: String, timezone: String) {
    val p = Theme.palette
    // Expects a year-month-day string split on "-". Missing pieces fall back to empty text rather
    // than failing.
    val parts = date.split("-")
    val months = listOf("", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
    // The empty first entry lets the month number index the list directly: "03" parses to 3,
    // giving "MAR". A non-numeric or out-of-range month gives "".
    val month = parts.getOrNull(1)?.toIntOrNull()?.let { months.getOrNull(it) } ?: ""
    // Only Asia/Kolkata is shortened to "IST". Every other zone ID is shown exactly as passed.
    val tz = if (timezone == "Asia/Kolkata") "IST" else timezone
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(p.primary1.copy(alpha = 0.22f), p.primary1.copy(alpha = 0.08f))))
                .border(1.dp, p.primary1.copy(alpha = 0.40f), RoundedCornerShape(14.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(month, color = p.secondary1, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
            // The day is shown as written, so "05" keeps its leading zero.
            Text(parts.getOrNull(2) ?: "", color = p.primary2, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            // The year sits beside the badge, with the timezone label under it.
            Text(parts.getOrNull(0) ?: "", color = p.primaryText1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(tz, color = p.secondaryText1, fontSize = 11.sp)
        }
    }
}

@Composable
fun RsvpRow(postId: String, current: String?) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    // Keyed on postId, so a different post starts again from its own current value. A later change
    // to current for the same post does not overwrite a choice made here.
    var selection by remember(postId) { mutableStateOf(current) }
    var note by remember { mutableStateOf<String?>(null) }
    // While a request is in flight, busy disables all three buttons, so only one RSVP call runs at
    // a time.
    var busy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Will you join?", color = p.primaryText1, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("yes" to "Yes", "maybe" to "Maybe", "no" to "No").forEach { (value, label) ->
                val sel = (selection ?: current) == value
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (sel) Brush.linearGradient(listOf(p.primary1, p.primary2))
                            else Brush.linearGradient(listOf(p.background3, p.background3))
                        )
                        .border(
                            1.dp,
                            if (sel) Color.Transparent else p.hairline,
                            RoundedCornerShape(14.dp),
                        )
                        .clickable(
                            enabled = !busy,
                        ) {
                            // The previous error is cleared before each new attempt.
                            busy = true; note = null
                            scope.launch {
                                // Any exception from the request lands in onFailure. In that case
                                // selection is never updated and the old highlight stays.
                                runCatching {
                                    NetworkClient.post(
                                        "posts/$postId/rsvp",
                                        JSONObject().put("rsvp", value),
                                    )
                                    // The selection moves only after NetworkClient.post returns
                                    // without throwing.
                                    selection = value
                                }.onFailure { note = "Couldn't save RSVP" }
                                // busy is reset after both success and failure, re-enabling the
                                // buttons.
                                busy = false
                            }
                        }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (sel) p.textOnColor else p.primaryText1,
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
        note?.let { Text(it, color = p.secondary2, fontSize = 12.sp) }
        // The hint appears only when there is no error message and some answer, local or from the
        // server, exists.
        if (note == null && (selection ?: current) != null)
            Text("You can change your answer until the event.", color = p.secondaryText1, fontSize = 11.sp)
    }
}

/**
 * Shared row layout for documents and links. The external flag only swaps the trailing icon
 * between an exit arrow and a chevron; the tap action comes entirely from onTap.
 */
@Composable
fun MediaRow(icon: ImageVector, tint: Color, title: String, subtitle: String, external: Boolean, onTap: () -> Unit) {
    val p = Theme.palette
    // background3 sets the row apart from the card's background2.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(p.background3)
            .clickable(onClick = onTap)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(20.dp), tint = tint) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text take the remaining width and pushes the trailing icon to the
        // end. maxLines = 1 keeps long titles to a single line.
        Column(Modifier.weight(1f)) {
            Text(title, color = p.primaryText1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(subtitle, color = p.secondaryText1, fontSize = 12.sp, maxLines = 1)
        }
        Icon(
            if (external) Icons.AutoMirrored.Filled.ExitToApp
            else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = p.secondaryText1,
        )
    }
}

@Composable
private fun LinkRow(link: Link, onOpenLink: (String, String, Boolean) -> Unit) {
    val p = Theme.palette
    // Only the exact value "external" opens in the browser. Any other openMode opens in-app.
    val ext = link.openMode == "external"
    // Both the label and the URL are personalised, so the placeholder is replaced wherever it
    // appears.
    MediaRow(
        Icons.Filled.Info,
        p.primary1,
        link.label.personalise(),
        if (ext) "Opens in your browser" else "Opens in Connect2God",
        ext,
    ) { onOpenLink(link.url.personalise(), link.label.personalise(), ext) }
}

/**
 * Replaces every "---id---" with NetworkClient.clientId, or removes it when there is no client id.
 * For example, "x?u=---id---" with clientId "abc" becomes "x?u=abc".
 */
private fun String.personalise(): String = replace("---id---", NetworkClient.clientId ?: "")

@Composable
private fun ShareRow(post: Post) {
    val p = Theme.palette
    // The composition's context is captured here so the click handler can start the chooser
    // activity.
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.Share,
            contentDescription = "Share",
            tint = p.secondaryText1,
            modifier = Modifier
                .size(20.dp)
                .clickable {
                    // The share ping is sent before the chooser opens. It fires whether or not the
                    // user actually completes a share.
                    NetworkClient.fireAndForget("posts/${post.postId}/share")
                    // Null title or description is dropped, so a post with only a title shares
                    // just that line. An empty description still adds a trailing newline.
                    val msg = listOfNotNull(post.title, post.description).joinToString("\n")
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, msg)
                    }
                    // The chooser has no title, and the system picks its default heading.
                    context.startActivity(Intent.createChooser(intent, null))
                },
        )
    }
}
