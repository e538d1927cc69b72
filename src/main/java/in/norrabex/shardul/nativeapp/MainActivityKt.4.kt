package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// Shows one event with its details, the family's saved answer and, while replies are open,
// either a button to change the answer or the registration form.
@Composable
fun EventDetails(
    event: JSONObject,
    activities: JSONObject,
    busy: Boolean,
    readOnly: Boolean,
    note: String = "",
    loadAttachment: (suspend (String) -> ByteArray)? = null,
    reload: () -> Unit,
    submit: (JSONObject) -> Unit,
    extra: @Composable () -> Unit = {},
) {
    val registrationPayload = registrationQuestionPayload(event)
    // Ticks once a minute so the reply deadline check stays current.
    val clockTime by produceState(System.currentTimeMillis(), text(event, "id")) {
        // Restarts when the event id changes and stops when this leaves composition.
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000)
        }
    }
    val showAttachment = rememberSaveable(text(event, "id")) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val response = event.optJSONObject("response")
    // Keyed by event id, so drafts reset when another event is shown but survive recreation of the
    // screen.
    val savedAnswers = rememberSaveable(text(event, "id")) {
        // With no saved response the draft starts from an empty answers object.
        mutableStateOf(response?.optString("answers") ?: "{}")
    }
    val savedAnswer = rememberSaveable(text(event, "id")) {
        // With no saved response the answer starts as "YES".
        mutableStateOf(response?.let { text(it, "answer") } ?: "YES")
    }
    val draftRevision = rememberSaveable(text(event, "id")) {
        mutableStateOf(draftRevision(response))
    }
    val selected = rememberSaveable(
        text(event, "id"),
        saver = listSaver<SnapshotStateList<String>, String>(
            save = { it.toList() },
            restore = { mutableStateListOf<String>().apply { addAll(it) } },
        ),
    ) {
        mutableStateListOf<String>().apply {
            response?.optJSONArray("members")?.let { array ->
                for (index in 0 until array.length()) add(array.getString(index))
            }
        }
    }
    val family = activities.optJSONObject("family") ?: JSONObject()
    val eligible = event.optJSONArray("eligibleGuardianIds") ?: JSONArray()
    val allowed = (0 until eligible.length()).map { eligible.getString(it) }.toSet()
    // Only guardians listed in eligibleGuardianIds are offered, while every child is; a missing
    // list offers no guardians.
    val eligibleGuardians = rows(family, "guardians").filter { allowed.contains(text(it, "id")) }
    // The "G:" and "C:" prefixes keep guardian and child ids apart in one option list, so the same
    // id in both never collides.
    val options = eligibleGuardians.map { "G:${text(it, "id")}" to displayName(it) } +
        rows(family, "children").map { "C:${text(it, "id")}" to displayName(it) }
    SchoolSection(
        text(event, "title"),
        placeLabel(text(event, "location")),
    )
    SchoolCard {
        eventCardContent(
            event = event,
            state = showAttachment,
            readOnly = readOnly,
            loadAttachment = loadAttachment,
            scope = this,
        )
    }
    // Cancelled events show the card and notice only, with no answer or form.
    if (text(event, "status") == "CANCELLED") {
        StatusPill(
            "આ કાર્યક્રમ રદ થયો છે",
            Icons.Outlined.EventBusy,
            true,
        )
        return
    }
    if (note.isNotBlank()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            Text(
                note,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
    extra()
    // Counts as filled by someone else only when "filledBy" exists and its "self" is explicitly
    // false; a missing "self" is treated as the family's own answer.
    val filledByOther = response?.optJSONObject("filledBy")?.let { !it.optBoolean("self", true) } == true
    if (response != null) {
        FamilyAnswer(response, family)
    }
    // Uses the ticking clock, so the form closes within a minute of the deadline passing.
    if (!eventOpenForReply(event, clockTime)) {
        QuietEmpty(
            Icons.Outlined.EventBusy,
            "જવાબ આપવાની સમયમર્યાદા પૂરી થઈ ગઈ છે",
            eventReplyLabel(event, clockTime),
        )
        return
    }
    // Editing starts open only when nothing has been saved yet.
    val editingAnswer = rememberSaveable(text(event, "id")) {
        mutableStateOf(response == null)
    }
    // Only meaningful while editing; compares the draft's revision against the saved response's.
    val draftChanged = editingAnswer.value && !draftRevisionMatches(
        draftRevision.value,
        response,
    )
    // A saved answer shows only a change button, disabled while busy, until editing starts.
    if (response != null && !editingAnswer.value) {
        OutlinedButton(
            onClick = {
                startFresh(response, selected, savedAnswers, savedAnswer, draftRevision, editingAnswer)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("change-answer"),
            enabled = !busy,
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(
                "જવાબ બદલો",
                style = androidx.compose.ui.text.TextStyle(textAlign = androidx.compose.ui.text.style.TextAlign.Center),
            )
        }
        return
    }
    SchoolCard(Modifier.testTag("event-registration")) {
        registrationContent(
            draftChanged,
            savedAnswers,
            response,
            savedAnswer,
            selected,
            draftRevision,
            editingAnswer,
            busy,
            registrationPayload,
            options,
            reload,
            readOnly,
            loadAttachment,
            note,
            filledByOther,
            focusManager,
            event,
            submit,
            this,
        )
    }
}
