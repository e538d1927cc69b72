package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/*
 * Reading section: the current month's commitment and last month's report,
 * an edit button while the reading window is open, and the summary and history.
 */
@Composable
private fun Reading(
    root: JSONObject,
    enabled: Boolean,
    showHint: Boolean,
    model: ParentViewModel,
) {
    val window = root.optJSONObject("window") ?: JSONObject()
    val month = text(window, "month")
    // Takes the first commitment whose month matches the window's. It is null when none exists,
    // and the planner and button label then treat it as a new entry.
    val commitment = rows(root, "commitments").firstOrNull { text(it, "month") == month }
    val previousReport = previousReadingReport(root)
    // Keying on the month and the saved record's updatedAt throws away the local draft and reloads
    // the stored values when either changes. Otherwise typed edits survive recomposition and
    // configuration changes.
    var books by rememberSaveable(month, commitment?.let { text(it, "updatedAt") }) {
        mutableStateOf(commitment?.let { text(it, "books") }.orEmpty())
    }
    var pages by rememberSaveable(month, commitment?.let { text(it, "updatedAt") }) {
        mutableStateOf(commitment?.let { text(it, "targetPages") }.orEmpty())
    }
    // Keyed on the previous report's updatedAt, not the commitment's, so each draft resets only
    // when its own record changes.
    var pagesReadInput by rememberSaveable(
        month,
        previousReport?.let { text(it, "updatedAt") },
    ) {
        mutableStateOf(previousReport?.let { text(it, "pagesRead") }.orEmpty())
    }
    var readingCompletion by rememberSaveable(
        month,
        previousReport?.let { text(it, "updatedAt") },
    ) {
        // A missing or blank completion starts the choice at "FIRST_TIME".
        mutableStateOf(previousReport?.let { text(it, "completion") }?.takeIf(String::isNotBlank) ?: "FIRST_TIME")
    }
    PageIntro(
        SchoolArea.READING,
        "વાંચનનો સમય",
        "વાંચે અભિભાવક, વિકસે બાળક",
    )
    CurrentReadingMonth(root)
    // The clock is read only when this composes, so the open state does not change on its own
    // while the screen stays put.
    val windowOpen = readingWindowOpen(window, System.currentTimeMillis())
    // Editing is only offered while the month's reading window is open.
    var editCommitment by rememberSaveable(month) { mutableStateOf(false) }
    if (windowOpen && !editCommitment) {
        Button(
            onClick = { editCommitment = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SchoolArea.READING.ink(),
                contentColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The label says "add" with no commitment for this month and "edit" otherwise.
            Text(
                if (commitment == null) {
                    "સંકલ્પ અને ગયા મહિનાનો અહેવાલ નોંધાવો"
                } else {
                    "સંકલ્પ / ગયા મહિનાનો અહેવાલ સુધારો"
                },
            )
        }
    }
    // Checking windowOpen again hides the planner if the window has closed while editing.
    if (editCommitment && windowOpen) {
        SchoolCard {
            ReadingMonthlyPlanner(
                commitment = commitment,
                enabled = enabled,
                books = books,
                pages = pages,
                pagesReadInput = pagesReadInput,
                readingCompletion = readingCompletion,
                showHint = showHint,
                onBooksChange = { books = it },
                onPagesChange = { pages = it },
                onPagesReadInputChange = { pagesReadInput = it },
                onReadingCompletionChange = { readingCompletion = it },
                onSave = {
                    model.saveReadingMonthlyWork(
                        books = books,
                        pages = pages,
                        previousPagesRead = pagesReadInput,
                        previousCompletion = readingCompletion,
                    )
                    editCommitment = false
                },
            )
        }
    }
    if (!windowOpen) {
        Text(
            "સુધારા માટે શાળાનો સંપર્ક કરો.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    ReadingSummary(root)
    ReadingHistory(root)
}
