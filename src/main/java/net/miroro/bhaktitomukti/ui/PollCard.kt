/*
 * Renders a poll with its options, optional result bars, closing time and response count, and
 * sends votes. PollCard builds one shared content lambda and wraps it either in a bordered Box or
 * an elevated Surface. OptionRow works out for each option whether it is the user's choice,
 * tappable or dimmed, and launches onVote in a coroutine when tapped. EmbeddedPoll keeps the poll
 * in local state, posts the vote, then fetches the poll again and replaces that state so the card
 * redraws with the server's data. relative turns closesAt into a short phrase.
 */
package net.miroro.bhaktitomukti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.core.Poll
import net.miroro.bhaktitomukti.core.PollOption
import net.miroro.bhaktitomukti.ui.theme.Theme
import org.json.JSONObject

/** A poll shown as a raised card (`embedded = false`) or as a bordered box (`embedded = true`). */
@Composable
fun PollCard(poll: Poll, embedded: Boolean = false, onVote: suspend (String) -> Unit) {
    val p = Theme.palette
    // Defined once as a lambda so both wrappers below show an identical body.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!poll.open) {
                Text(
                    "Voting ended",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = p.secondaryText1,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(p.background3)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            Text(
                poll.title,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                color = p.primaryText1,
                lineHeight = 25.sp,
            )
            if (!poll.description.isNullOrEmpty()) {
                Text(poll.description, fontSize = 14.sp, color = p.secondaryText1)
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row receives the whole poll because its highlight and tappability depend on
                // open, myOptionId and allowResponseChange, not just on the option.
                poll.options.forEach { OptionRow(poll, it, onVote) }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (poll.open) Text("Voting closes ${relative(poll.closesAt)}", fontSize = 12.sp, color = p.secondaryText1)
                // The weighted Spacer pushes the response count to the right edge, and it stays
                // there when the poll is closed and the closing text is absent.
                Spacer(Modifier.weight(1f))
                poll.totalResponses?.let { Text("$it responses", fontSize = 12.sp, color = p.secondaryText1) }
            }
            // Shown only when a vote exists and switching is still possible, which matches the
            // rows that canTap leaves enabled.
            if (poll.myOptionId != null && poll.open && poll.allowResponseChange) {
                Text("Tap another option to change your answer.", fontSize = 11.sp, color = p.secondaryText1)
            }
        }
    }

    if (embedded) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, p.hairline, RoundedCornerShape(16.dp)),
        ) { content() }
    } else {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = p.background2,
            shadowElevation = 2.dp,
        ) { content() }
    }
}

@Composable
private fun OptionRow(poll: Poll, option: PollOption, onVote: suspend (String) -> Unit) {
    val p = Theme.palette
    // The scope belongs to this composition, so a vote launched from a tap is cancelled if the row
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // When myOptionId is null, no option counts as mine, because option.id is a non-null String.
    val mine = option.id == poll.myOptionId
    // For example, with an open poll, allowResponseChange false and a vote on B, no row is
    // tappable. With allowResponseChange true, every row except B is tappable.
    val canTap = poll.open && (poll.myOptionId == null || (poll.allowResponseChange && !mine))
    // The user's own row is never disabled, so it keeps full styling even when it can't be tapped.
    // In a closed poll, every other row is dimmed.
    val disabled = !canTap && !mine
    val shape = RoundedCornerShape(12.dp)
    // The fill drops to 55% alpha for disabled rows.
    val restFill = p.background3.copy(alpha = if (disabled) 0.55f else 1f)

    // Both branches produce a Brush, so the plain fill is a gradient between two equal colors. The
    // results bar inside takes percent/100 of the width, clamped, so 37 gives 0.37 and 140 gives
    // the full width.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(shape)
            .background(
                if (mine) Brush.linearGradient(listOf(p.primary1, p.primary2))
                else Brush.linearGradient(listOf(restFill, restFill)),
            )
            .border(1.dp, if (mine) Color.Transparent else p.hairline, shape)
            .clickable(enabled = canTap) { scope.launch { onVote(option.id) } },
    ) {
        // Results bar filled to the option's share of the votes.
        option.percent?.let { percent ->
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((percent / 100f).coerceIn(0f, 1f))
                    .background(
                        if (mine) Brush.horizontalGradient(listOf(Color.White.copy(alpha = .22f), Color.White.copy(alpha = .04f)))
                        else Brush.horizontalGradient(listOf(p.primary1.copy(alpha = .20f), p.primary1.copy(alpha = .05f))),
                    ),
            )
        }

        // Declared after the bar, so it draws on top of it.
        Row(
            Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (mine) {
                Box(Modifier.size(20.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Check, "Your choice", Modifier.size(14.dp), tint = p.primary2)
                }
            } else {
                // Empty ring for an option that is not the user's choice.
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .border(2.dp, p.secondaryText2.copy(alpha = if (disabled) 0.4f else 1f), CircleShape),
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                option.label,
                fontSize = 14.sp,
                fontWeight = if (mine) FontWeight.Bold else FontWeight.SemiBold,
                color = if (mine) Color.White else if (disabled) p.primaryText2 else p.primaryText1,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            // A null percent hides both the bar and this number, so results show only when the
            // poll carries them.
            option.percent?.let { percent ->
                Text("$percent%", fontSize = 14.sp, fontWeight = FontWeight.Black, color = if (mine) Color.White else p.secondary1)
            }
        }
    }
}

@Composable
fun EmbeddedPoll(initial: Poll) {
    // Keying on initial.key resets the local poll and the error when a different poll is shown.
    var poll by remember(initial.key) { mutableStateOf(initial) }
    // Also overwrites local state whenever a new initial value arrives, even under the same key,
    // which replaces any refreshed copy.
    LaunchedEffect(initial) { poll = initial }
    var error by remember(initial.key) { mutableStateOf<String?>(null) }
    // The refetch runs even if the post failed, so the card reflects the server either way. Only a
    // failed post sets error, and a failed refetch is silent.
    val onVote: suspend (String) -> Unit = { optionId ->
        error = null
        try {
            NetworkClient.post("polls/${poll.pollId}/vote", JSONObject().put("optionId", optionId))
        } catch (e: Exception) {
            error = e.message
        }
        try {
            // A response that has no "poll" object throws here and leaves the shown poll unchanged.
            val res = JSONObject(NetworkClient.get("polls/${poll.pollId}"))
            poll = Poll.from(res.getJSONObject("poll"))
        } catch (_: Exception) {}
    }
    PollCard(poll, embedded = true, onVote = onVote)
    // The error text sits below the card, outside its border.
    error?.let { Text(it, color = Theme.palette.secondary2, fontSize = 12.sp) }
}

private fun relative(at: Instant): String {
    // A negative duration means closesAt has already passed while the poll is still open, and this
    // shows as "soon".
    val d = Duration.between(Instant.now(), at)
    if (d.isNegative) return "soon"
    // toDays truncates, so 49 hours gives 2 and "in 2 days", while 36 hours gives 1 and
    // "tomorrow".
    val days = d.toDays()
    if (days > 1) return "in $days days"
    if (days == 1L) return "tomorrow"
    val hours = d.toHours()
    // Between 1 and 23 hours, for example 5 hours gives "in 5 hours" and 1 hour gives "in 1 hour".
    if (hours >= 1) return "in $hours hour${if (hours == 1L) "" else "s"}"
    // Under an hour, the minutes are raised to at least 1, so 20 seconds left reads "in 1 min"
    // rather than "in 0 min".
    return "in ${d.toMinutes().coerceAtLeast(1)} min"
}
