package `in`.norrabex.shardul.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun EventDetails(strings: MssStrings, eventId: String, resolver: SupportResolver, frontDesk: Boolean = false) {
    // Returns null when no event has this id; the early return below then renders nothing.
    val event = Public.events.firstOrNull { it.optString("id") == eventId }
    var expandDescription by remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf("YES") }
    val interests = remember { mutableStateListOf<String>() }
    val answerText = remember { mutableStateOf("{}") }
    val startTime = remember { mutableStateOf("") }
    val ready = remember { mutableStateOf(false) }
    // Reloads the draft from the event. Interests are cleared before refilling so repeated calls
    // never duplicate members. ready is set only after every field is filled.
    fun startFresh() {
        // With no event, or no "answers" key, this starts from an empty JSON object.
        answerText.value = event?.optString("answers") ?: "{}"
        answer.value = event?.let { text(it, "answer") } ?: "YES"; interests.clear()
        event?.optJSONArray("members")?.let { values -> for (index in 0 until values.length()) interests.add(values.getString(index)) }
        startTime.value = draftRevision(event)
        ready.value = true
    }
    // Comes after the remember calls so they run in the same order on every composition, whether
    // or not the event exists.
    val shared = event ?: return
    SchoolCard {
        SchoolInfoRow(Icons.Outlined.CalendarMonth, "\u0aa4\u0abe\u0ab0\u0ac0\u0a96 \u0a85\u0aa8\u0ac7 \u0ab8\u0aae\u0aaf", SchoolDates.dateTime(text(shared, "startsAt")), SchoolArea.EVENTS)
        EventPlace(text(shared, "location"))
        if (text(shared, "rsvpDeadline").isNotBlank()) SchoolInfoRow(Icons.Outlined.Timer, "\u0a9c\u0ab5\u0abe\u0aac\u0aa8\u0ac0 \u0a9b\u0ac7\u0ab2\u0acd\u0ab2\u0ac0 \u0aa4\u0abe\u0ab0\u0ac0\u0a96", SchoolDates.dateTime(text(shared, "rsvpDeadline")), SchoolArea.EVENTS)
        // A missing image may arrive as a blank value or the literal "null".
        val imageId = shared.optString("imageId").takeUnless { it.isBlank() || it == "null" }
        imageId?.let { QuestionImage(it, "\u0a95\u0abe\u0ab0\u0acd\u0aaf\u0a95\u0acd\u0ab0\u0aae\u0aa8\u0ac1\u0a82 \u0a9a\u0abf\u0aa4\u0acd\u0ab0", frontDesk, resolver, 520.dp) }
        val about = text(shared, "description")
        if (about.isNotBlank()) {
            // Collapsed text stops at three lines with an ellipsis; Int.MAX_VALUE lifts the limit
            // when expanded.
            Text(about, overflow = TextOverflow.Ellipsis, maxLines = if (expandDescription) Int.MAX_VALUE else 3, style = MaterialTheme.typography.bodyLarge)
            TextButton(onClick = { expandDescription = !expandDescription }) {
                Text(if (expandDescription) "\u0ab5\u0abf\u0a97\u0aa4\u0acb \u0ab8\u0a82\u0a95\u0ac7\u0ab2\u0acb" else "\u0a95\u0abe\u0ab0\u0acd\u0aaf\u0a95\u0acd\u0ab0\u0aae\u0aa8\u0ac0 \u0ab8\u0a82\u0aaa\u0ac2\u0ab0\u0acd\u0aa3 \u0ab5\u0abf\u0a97\u0aa4\u0acb")
            }
        }
    }
}
