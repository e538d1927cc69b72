package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/*
 * Content of the reading card: this month's pledge (book name and target pages),
 * last month's report (pages read), a choice row and the save action.
 */
@Composable
private fun ColumnScope.SchoolContent(
    busy: Boolean,
    bookName: MutableState<String>,
    targetPages: MutableState<String>,
    lastMonthPages: MutableState<String>,
    submitted: Boolean,
    viewModel: ParentViewModel,
    readingChoice: MutableState<String>,
    entry: JSONObject,
    showForm: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "આ મહિનાનો સંકલ્પ નોંધાવો",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // Closing only hides the form. The entered values stay in their states.
        IconButton(
            { showForm.value = false }
        ) { Icon(Icons.Outlined.Close, contentDescription = null) }
    }
    // The name is capped at 1000 characters, and longer pastes are cut. The positional !busy and
    // false mean the field is disabled while busy and is never read-only.
    OutlinedTextField(
        bookName.value,
        { it: String -> bookName.value = it.take(1000) },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = { Text("પુસ્તકનું નામ") },
        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null) },
        shape = RoundedCornerShape(14.dp)
    )
    // Non-digits are dropped as typed, so a minus sign or separator cannot reach the range check.
    // For example, "1,200" becomes "1200".
    OutlinedTextField(
        targetPages.value,
        { it: String -> targetPages.value = it.filter { ch -> ch.isDigit() } },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = { Text("પાનાંનો સંકલ્પ") },
        leadingIcon = { Icon(Icons.Outlined.Flag, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(14.dp)
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text("ગયા મહિનાનો અહેવાલ", style = MaterialTheme.typography.titleSmall)
    // This uses the same digit-only filter as the target. Clearing the field leaves an empty
    // string, which canSave treats as unreported.
    OutlinedTextField(
        lastMonthPages.value,
        { it: String -> lastMonthPages.value = it.filter { ch -> ch.isDigit() } },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = { Text("પાનાં") },
        leadingIcon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(14.dp)
    )
    // selectableGroup lets accessibility services treat the chips as one choice set.
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ReadingChoiceChips(busy, readingChoice)
    }
    // Book name is required; target must be 1..100000 pages and last month's count 0..100000.
    val canSave = bookName.value.isNotBlank() &&
        (targetPages.value.toIntOrNull() ?: 0) in 1..100000 &&
        (lastMonthPages.value.toIntOrNull() ?: -1) in 0..100000

    // The fallbacks 0 and -1 make an empty field fail its range, and so does a digit run too long
    // for Int, since toIntOrNull returns null. An empty last-month field blocks saving, so zero
    // pages must be typed as 0.
    FormAction(
        "સંકલ્પ સાચવો",
        Icons.AutoMirrored.Outlined.MenuBook,
        busy,
        submitted,
        { submitReadingPledge(viewModel, entry, bookName, targetPages, lastMonthPages, readingChoice) },
        canSave,
        "પુસ્તકનું નામ અને 1–100000 વચ્ચે પાનાંનો સંકલ્પ ઉમેરો."
    )
}
