package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private fun eventDetailsLambda33_5_0(submitting: Boolean, questions: String?, focusManager: FocusManager, event: JSONObject, members: SnapshotStateList<String>, onSubmit: (JSONObject) -> Unit, answer: MutableState<String>, answers: MutableState<String>, revision: MutableState<String>) {
    // The answers check is skipped for NO, so a NO goes through even when the question answers are
    // incomplete, but never while a submit is in flight or before questions have loaded.
    if (!submitting && questions != null && (eventDetailsLambda9(answer) == "NO" || eventAnswersValid(questions, eventDetailsLambda6(answers)))) {
        focusManager.clearFocus()
        // A NO always sends an empty answers object and an empty members list, whatever was typed
        // or picked before switching to NO.
        onSubmit(
            withDraftRevision(
                JSONObject()
                    .put("activityId", event.text("id"))
                    .put("answer", eventDetailsLambda9(answer))
                    .put("answers", if (eventDetailsLambda9(answer) == "NO") JSONObject() else JSONObject(eventDetailsLambda6(answers)))
                    .put("members", JSONArray(if (eventDetailsLambda9(answer) == "NO") emptyList<String>() else members.toList())),
                eventDetailsLambda12(revision)
            )
        )
    }
}

fun answeredBy(response: JSONObject): String {
    val by = response.optJSONObject("filledBy")
    if (by == null) {
        return "તમે"
    }
    // A missing "self" flag defaults to true, so the response counts as the user's own.
    if (by.optBoolean("self", true)) {
        return "તમે"
    }
    val name = by.text("name")
    // A blank name falls back to the school label instead of showing an empty name.
    if (name.isBlank()) {
        return "શાળા"
    }
    // Any role other than MOTHER, including a missing one, gets the father label.
    val role = if (by.text("role") == "MOTHER") "માતા" else "પિતા"
    return "$name ($role)"
}

fun answerLabel(answer: String): String {
    if (answer == "YES") {
        return "હા"
    }
    if (answer == "NO") {
        return "ના"
    }
    if (answer == "MAYBE") {
        return "કદાચ"
    }
    // Unknown answer values are shown unchanged.
    return answer
}

@Composable
fun FamilyAnswer(response: JSONObject, family: JSONObject) {
    // True only when "self" is explicitly false. A missing filledBy or flag counts as the user's
    // own answer.
    val other = response.optJSONObject("filledBy")?.optBoolean("self", true) == false
    val people = family.rows("guardians") + family.rows("children")
    val members = response.optJSONArray("members") ?: JSONArray()
    // Member entries carry a two-character prefix before the person id.
    val names = (0..<members.length()).mapNotNull { index ->
        people.firstOrNull { it.text("id") == members.getString(index).drop(2) }?.displayName()
    }
    // Another person's answer uses the EVENTS colours and the user's own uses FOOD.
    val area = if (other) SchoolArea.EVENTS else SchoolArea.FOOD
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("family-answer"),
        shape = RoundedCornerShape(20.dp),
        color = container(area),
        contentColor = ink(area)
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(26.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "${answeredBy(response)} જવાબ આપ્યો છે: ${answerLabel(response.text("answer"))}",
                    style = MaterialTheme.typography.titleSmall
                )
                if (response.text("updatedAt").isNotBlank()) {
                    Text(SchoolDates.dateTime(response.text("updatedAt")), style = MaterialTheme.typography.bodySmall)
                }
                // Members whose id matches no guardian or child are dropped, so this line can be
                // hidden even when members were sent.
                if (names.isNotEmpty()) {
                    Text("આવનાર: ${names.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                }
                if (other) {
                    Text(
                        "પરિવારનો જવાબ નોંધાઈ ગયો છે — ફરી ભરવાની જરૂર નથી.",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
