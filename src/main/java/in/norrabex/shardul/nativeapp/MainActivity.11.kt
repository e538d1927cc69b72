package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Single-choice chips for the reading completion level; each chip is announced as a radio button.
@Composable
private fun FlowRowScope.ReadingOptionChips(readOnly: Boolean, value: String, onSelect: (String) -> Unit) {
    // List order is the on-screen order. The first item of each pair is what onSelect receives and
    // what value is matched against, so a value matching no key leaves every chip unselected.
    listOf(
        "FIRST_TIME" to "પહેલો સંકલ્પ",
        "NONE" to "વાંચન બાકી",
        "SOME" to "થોડું વાંચ્યું",
        "MOST" to "મોટાભાગે પૂર્ણ",
        "COMPLETE" to "સંપૂર્ણ"
    ).forEach { (key, labelValue) ->
        FilterChip(
            selected = value == key,
            onClick = { onSelect(key) },
            enabled = !readOnly,
            label = { Text(labelValue) },
            modifier = Modifier.heightIn(min = 44.dp).semantics { role = Role.RadioButton },
            leadingIcon = if (value == key) {
                { Icon(Icons.Filled.Check, contentDescription = null) }
            } else null,
            shape = RoundedCornerShape(50),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = container(SchoolArea.READING),
                selectedLabelColor = ink(SchoolArea.READING),
                selectedLeadingIconColor = ink(SchoolArea.READING)
            )
        )
    }
}

// Non-numeric page counts are sent as 0; the saved "updatedAt" is echoed back for conflict detection.
private fun submitReading(
    model: ParentViewModel,
    saved: JSONObject?,
    books: String,
    targetPages: String,
    pagesRead: String,
    completion: String
) {
    // Blank, space-padded or out-of-range counts such as "", " 12" or "3000000000" also become 0.
    // opt gives null both with no saved record and with no "updatedAt" key; JSONObject.NULL is put
    // instead because put with null would drop the key rather than send it as null.
    model.submit("reading", "POST", JSONObject()
        .put("books", books)
        .put("targetPages", targetPages.toIntOrNull() ?: 0)
        .put("pagesRead", pagesRead.toIntOrNull() ?: 0)
        .put("completion", completion)
        .put("updatedAt", saved?.opt("updatedAt") ?: JSONObject.NULL)
    )
}

/**
 * Reads the current value; when called during composition the read is tracked, so a later change
 * recomposes the caller.
 */
private fun nativePortalPortalState(state: State<PortalState>): PortalState = state.value

private fun nativePortalStaffAccess(state: State<StaffAccess?>): StaffAccess? = state.value

private fun nativePortalCheckinState(state: State<CheckinState>): CheckinState = state.value

private fun nativePortalFlag(state: State<Boolean>): Boolean = state.value

private fun nativePortalNames(state: MutableState<List<String>>, names: List<String>) {
    state.value = names
}

/**
 * longValue stores the primitive without boxing a Long.
 */
private fun nativePortalSyncId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Writing through the state makes composables that read it recompose with the new text.
 */
private fun loginField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsId(state: State<Long>): Long = state.value

private fun eventDetailsField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField4(state: MutableState<String>, value: String) {
    state.value = value
}
