package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Body of the event details card: the stale-answer notice, the attendance choice,
// the member checkboxes, the event questions and the save action.
@Composable
private fun ColumnScope.SchoolCardContent(
    stale: Boolean,
    eventAnswer: MutableState<String>,
    response: JSONObject?,
    answer: MutableState<String>,
    selected: SnapshotStateList<String>,
    busy: Boolean,
    questionsJson: String?,
    members: List<Pair<String, String>>,
    onLoadQuestions: () -> Unit,
    online: Boolean,
    update: (String, String) -> Unit,
    formUrl: String,
    showFoodNotice: Boolean,
    onStartFresh: () -> Unit,
    onSubmit: () -> Unit,
) {
    // A stale answer disables the choices, checkboxes and questions, and blocks saving until the
    // user starts fresh.
    if (stale) {
        Text(
            "પરિવારનો જવાબ બદલાયો છે. નવી માહિતી લઈને ફરી શરૂ કરો.",
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onStartFresh, enabled = !busy) {
            Text("ફરી શરૂ કરો")
        }
    }
    // A questionsJson that is not a JSON array throws JSONException here; the heading shows only
    // when the array has at least one question.
    if (questionsJson != null && JSONArray(questionsJson).length() > 0) Text(
        "નોંધણીના પ્રશ્નો · ${JSONArray(questionsJson).length()}",
        fontWeight = FontWeight.Bold,
    )

    Text("તમે આવશો?", fontWeight = FontWeight.Bold)
    val options = listOf("YES" to "હા", "NO" to "ના", "MAYBE" to "કદાચ")
    ChoiceSegments(options, answer.value, !busy && !stale) { answer.value = it }

    // Hiding the members for "NO" does not clear selected; the save check only needs a non-empty
    // selection for "YES".
    if (answer.value != "NO") {
        for ((id, label) in members) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = selected.contains(id),
                        enabled = !busy && !stale,
                        role = Role.Checkbox,
                        onValueChange = { checked -> if (checked) selected.add(id) else selected.remove(id) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onCheckedChange leaves clicks to the row's toggleable, so the whole 48dp
                // row is one touch target and a tap toggles only once.
                Checkbox(selected.contains(id), null)
                Text(label)
            }
        }
    }

    // Null questions keep the save action disabled, so loading them is the only way forward; the
    // button also needs a connection.
    if (questionsJson == null) {
        Text(
            "નોંધણીના પ્રશ્નો મળ્યા નથી. જવાબ મોકલતાં પહેલાં નવી માહિતી મેળવો.",
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onLoadQuestions, enabled = online && !busy) {
            Text("નવી માહિતી મેળવો")
        }
        if (!online) Text("ફોર્મ મેળવવા ઇન્ટરનેટ જોડો. સાચવેલી વિગતો વાંચી શકો છો.")
    } else if (answer.value != "NO") {
        EventQuestionFields(questionsJson, eventAnswer.value, !busy && !stale, online, update) { eventAnswer.value = it }
    }
    // The refetch button needs loaded questions, because the null case above already offers its
    // own load button.
    if (!formUrl.isBlank() && questionsJson != null) TextButton(onLoadQuestions, enabled = online && !busy) {
        Text("પ્રશ્નો ફરી મેળવો")
    }
    if (showFoodNotice) {
        val container = container(SchoolArea.FOOD)
        val ink = ink(SchoolArea.FOOD)
        Surface(shape = RoundedCornerShape(12.dp), color = container, contentColor = ink) {
            // response is force-unwrapped here, so callers must set showFoodNotice only when
            // response is non-null, or this throws.
            Text(
                "આ સાચવવાથી ${answeredBy(response!!)}નો જવાબ બદલાઈ જશે.",
                modifier = Modifier.padding(12.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    FormAction(
        if (response != null) "બદલેલો જવાબ સાચવો" else "જવાબ સાચવો",
        Icons.Outlined.HowToReg,
        busy,
        online,
        onSubmit,
        // A "YES" needs at least one member, and every answer except "NO" needs valid event answers.
        !stale && questionsJson != null &&
            (answer.value != "YES" || selected.isNotEmpty()) &&
            (answer.value == "NO" || eventAnswersValid(questionsJson, eventAnswer.value)),
        "સભ્ય પસંદ કરો અને જરૂરી જવાબો તપાસો.",
    )
    Text(
        "નોંધણી અને છેલ્લી તારીખ શાળાના સર્વર પર ચકાસાશે.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
