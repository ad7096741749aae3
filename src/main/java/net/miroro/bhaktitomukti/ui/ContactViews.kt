/*
 * Compose UI for asking questions and following replies: a bottom sheet submits a new question, a
 * row summarises one conversation in a list, and a thread screen shows its messages with a reply
 * box. Every network-facing step goes through ContactViewModel: submit, thread and reply are
 * suspend calls launched from a remembered coroutine scope, and each screen collects the model's
 * shared errorMessage flow to show failures. The person's name is kept in private
 * SharedPreferences, read once when the sheet opens and written only after a successful submit.
 * ThreadScreen loads the thread when it is shown and reloads it after each successful reply.
 */
package net.miroro.bhaktitomukti.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.core.ConversationThread
import net.miroro.bhaktitomukti.core.ThreadMessage
import net.miroro.bhaktitomukti.ui.theme.C2GPalette
import net.miroro.bhaktitomukti.ui.theme.Theme
import net.miroro.bhaktitomukti.vm.ContactViewModel

/**
 * The read in NewQuestionSheet and the write after submit both use this file and key, so renaming
 * either one drops the previously saved name.
 */
private const val PREFS = "c2g.prefs"
private const val KEY_NAME = "userName"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewQuestionSheet(model: ContactViewModel, onDismiss: () -> Unit) {
    val p = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The name is prefilled from the last one saved on this device.
    var name by remember {
        // The ?: "" turns a null from getString into an empty string, so name is never null.
        // Because remember has no keys, the preferences are read once per time the sheet enters
        // composition, not on every recomposition.
        mutableStateOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "") ?: "")
    }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // This error belongs to the model, not to the sheet, so it shows whatever message the model
    // last set, including one from an earlier failed call.
    val error by model.errorMessage.collectAsState()
    // skipPartiallyExpanded = true opens the sheet fully, so the form fields and Send button are
    // not left half off-screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = p.background2) {
        Column(
            Modifier.fillMaxHeight().padding(horizontal = 20.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Your question", color = p.primaryText1, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text("Name") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = subject, onValueChange = { subject = it }, label = { Text("Subject") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = body, onValueChange = { body = it }, label = { Text("Your question") },
                minLines = 4, modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "Replies appear here in the app. This conversation is available only on this " +
                    "device — if you remove the app, it can't be recovered.",
                color = p.secondaryText1, fontSize = 12.sp,
            )
            error?.let {
                Text(it, color = p.secondary2, fontSize = 13.sp)
            }
            // Only the body has to be non-blank to send; name and subject may be empty. busy
            // disables the button while submit is suspended, so one tap cannot be followed by a
            // second submission of the same text.
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Values are trimmed before sending. The name is saved and the sheet
                        // dismissed only when submit returns the new conversation's id. On failure
                        // the sheet stays open with the typed text and shows the model's error.
                        if (model.submit(subject.trim(), body.trim(), name.trim()) != null) {
                            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putString(KEY_NAME, name.trim()).apply()
                            onDismiss()
                        }
                        // Reset on both outcomes, so after a failure the button is usable again
                        // with the typed text still in place.
                        busy = false
                    }
                },
                enabled = !busy && body.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = p.primary1),
            ) { Text(if (busy) "Sending…" else "Send", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
fun ConversationRow(subject: String?, status: String, unread: Boolean, onTap: () -> Unit) {
    val p = Theme.palette
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTap),
        shape = RoundedCornerShape(20.dp), color = p.background2,
        shadowElevation = 2.dp,
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (unread) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(p.primary2))
                Spacer(Modifier.width(10.dp))
            }
            // weight(1f) gives the text column all the width left over, which pushes the arrow
            // icon to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    subject ?: "Your question", color = p.primaryText1, fontSize = 15.sp,
                    fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                )
                Text(statusLabel(status), color = p.secondaryText1, fontSize = 12.sp)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.secondaryText1)
        }
    }
}

/**
 * Only "closed", "answered" and "open" get friendly labels; any other status is shown unchanged,
 * so "pending" displays as "pending".
 */
fun statusLabel(status: String) = when (status) {
    "closed" -> "Closed"; "answered" -> "Answered"; "open" -> "Awaiting reply"; else -> status
}

@Composable
fun ThreadScreen(conversationId: String, model: ContactViewModel) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    // null until the first load finishes; until then orEmpty gives the list no messages.
    var thread by remember { mutableStateOf<ConversationThread?>(null) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val error by model.errorMessage.collectAsState()

    // Keyed on conversationId, so opening a different conversation cancels any load still running
    // and fetches again. If thread returns null, the list simply stays empty.
    LaunchedEffect(conversationId) { thread = model.thread(conversationId) }

    Column(Modifier.fillMaxSize().background(p.background1).imePadding()) {
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Spacer(Modifier.height(12.dp)) }
            // Message ids serve as LazyColumn keys, so item state survives a reload. Ids must be
            // unique within a thread, because LazyColumn rejects duplicate keys.
            items(thread?.messages.orEmpty(), key = { it.id }) { m -> MessageItem(m, p) }
            item { Spacer(Modifier.height(12.dp)) }
        }
        error?.let {
            Text(it, color = p.secondary2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // While thread is still null, its status is not "closed", so the reply box is shown before
        // loading ends.
        if (thread?.status == "closed") {
            Text(
                "This conversation is closed. You're welcome to start a new one.",
                color = p.secondaryText1, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        } else {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it }, placeholder = { Text("Reply…") },
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = {
                        sending = true
                        scope.launch {
                            // The sent text is cleared from the draft only on success, and the
                            // thread is then reloaded so the new message appears. Text typed while
                            // a send is in flight stays in the draft.
                            val sent = draft
                            // sent is captured before the suspend call, so the draft can keep
                            // changing while the reply is in flight. The trimmed text is what gets
                            // sent.
                            if (model.reply(conversationId, sent.trim())) {
                                // Removes only the text that was sent. For example, with "Thanks"
                                // sent and " more" typed during the call, the draft "Thanks more"
                                // becomes " more". If the user edited the start of the draft so it
                                // no longer begins with sent, the draft is left unchanged.
                                draft = draft.removePrefix(sent)
                                // Reloading is the only way the new message reaches the list;
                                // nothing is added to it locally.
                                thread = model.thread(conversationId)
                            }
                            // Reset on failure too, so the user can retry with the draft kept as
                            // it was.
                            sending = false
                        }
                    },
                    enabled = !sending && draft.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = p.primary1) }
            }
        }
    }
}

/** One message of a thread: the person's own on the right in the accent colour, the team's on the left. */
@Composable
fun MessageItem(message: ThreadMessage, palette: C2GPalette) {
    // Only the exact sender "user" counts as the person's own message; every other sender value is
    // drawn as the team's.
    val mine = message.sender == "user"
    // The bubble is drawn inside a full-width Box, so its alignment decides which side it sits on
    // while the text keeps its natural width.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The order of the modifiers matters: clip comes before background so the fill gets
        // rounded corners, and padding comes after background so the space falls inside the
        // coloured bubble.
        Text(
            message.body,
            color = if (mine) palette.textOnColor else palette.primaryText1,
            fontSize = 15.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (mine) palette.primary1 else palette.background2)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}
