package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ColumnScope.profileEditorFields(
    fieldList: List<Pair<String, String>>,
    fields: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    isLoading: Boolean,
    canSubmit: Boolean,
    model: ParentViewModel,
    guardianId: String?,
    onDone: () -> Unit
) {
    for ((key, label) in fieldList) {
        // A key absent from fields shows as empty text.
        val v = fields[key].orEmpty()
        OutlinedTextField(
            v,
            // Emails may be up to 254 characters; other fields are capped at 150.
            { fields[key] = it.take(if (key == "email") 254 else 150) },
            label = { Text(label) },
            leadingIcon = { Icon(profileFieldIcon(key), null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        )
    }
    Text("બ્લડ ગ્રૂપ")
    // The empty entry means no choice and is listed first; "UNKNOWN" is a separate value that is
    // stored and sent.
    val bloodGroups = listOf("", "UNKNOWN", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")
    // Remembered so the menu stays open across recompositions; picking an item or dismissing
    // closes it.
    val menuOpen = remember { mutableStateOf(false) }
    Box(Modifier) {
        OutlinedButton(
            { menuOpen.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !isLoading,
        ) {
            Icon(Icons.Outlined.Bloodtype, null)
            Spacer(Modifier.width(8.dp))
            Text(bloodGroupLabel(fields["bloodGroup"] ?: ""))
            // Pushes the expand icon to the trailing edge of the button.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.ExpandMore, null)
        }
        DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
            for (g in bloodGroups) {
                DropdownMenuItem(
                    { Text(bloodGroupLabel(g)) },
                    {
                        // Choosing the first entry stores an empty string rather than removing the
                        // key, so the submitted body still carries "bloodGroup": "".
                        fields["bloodGroup"] = g
                        menuOpen.value = false
                    }
                )
            }
        }
    }
    FormAction(
        "વિગતો સાચવો",
        Icons.Outlined.Save,
        isLoading,
        canSubmit,
        { profileSubmit(model, fields, guardianId, onDone) }
    )
    // Leaves without submitting.
    TextButton(onDone, enabled = !isLoading) { Text("રદ કરો") }
}

private fun bloodGroupLabel(value: String) =
    if (value.isEmpty()) "પસંદ કરો (વૈકલ્પિક)"
    else if (value == "UNKNOWN") "ખબર નથી"
    else value

private fun profileSubmit(model: ParentViewModel, fields: SnapshotStateMap<String, String>, guardianId: String?, done: () -> Unit) {
    val data = JSONObject(fields.toMap())
    // Added only when non-null, and it replaces any "guardianId" key already in fields.
    if (guardianId != null) data.put("guardianId", guardianId)
    model.submit("profile", "PATCH", data, done)
}
