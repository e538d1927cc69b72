/*
 * Turns a JSON payload's commitment and report rows into per-month reading entries and renders
 * three Compose views from them. readingMonths merges both row lists by their month key. Every
 * composable here rebuilds that list from the same JSONObject rather than sharing state.
 * CurrentReadingMonth shows the month named by the window object and whether registration is open,
 * ReadingSummary totals the rows into three tiles, and ReadingHistory lays out the other months as
 * a timeline grouped by year.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Builds one entry per month key found in either row list. associateBy keeps the last row for a
 * repeated month, so duplicates collapse to one commitment and one report per month.
 */
internal fun readingMonths(data: JSONObject): List<ReadingMonth> {
    val commitments = rows(data, "commitments").associateBy { text(it, "month") }
    val reports = rows(data, "reports").associateBy { text(it, "month") }
    // A key must be four digits, a dash and a month 01–12, and anything else is dropped. Both
    // parts are zero-padded, so descending string order is newest-first calendar order. An entry
    // may have a null commitment or a null report, but never both, since its key came from one of
    // the maps.
    return (commitments.keys + reports.keys).filter { it.matches(Regex("\\d{4}-(0[1-9]|1[0-2])")) }
        .sortedDescending().map { ReadingMonth(it, commitments[it], reports[it]) }
}
/**
 * Maps a report's completion code to its display label, with percentage bands of 100, 51–99, 1–50
 * and 0. Any other code, including an empty one from a missing field, gets the not-recorded label.
 */
internal fun readingCompletionLabel(value: String) = when (value) {
    "COMPLETE" -> "સંપૂર્ણ · 100%"
    "MOST" -> "મોટાભાગે પૂર્ણ · 51–99%"
    "SOME" -> "થોડું વાંચ્યું · 1–50%"
    "NONE" -> "વાંચ્યું નથી · 0%"
    "FIRST_TIME" -> "પહેલો સંકલ્પ"
    else -> "સ્થિતિ નોંધાયેલ નથી"
}
/**
 * Counts raw report rows whose completion is COMPLETE, working on the rows directly rather than on
 * readingMonths' merged entries.
 */
internal fun readingCompleteMonths(data: JSONObject) = rows(data, "reports").count { text(it, "completion") == "COMPLETE" }

/**
 * Card for the month named in the window object, showing its label, an open or closed registration
 * chip and that month's commitment if one exists.
 */
@Composable
internal fun CurrentReadingMonth(data: JSONObject) {
    val window = data.optJSONObject("window")
    // With no window the month is empty. readingMonths never yields an empty month, so currentEntry
    // is then null.
    val currentMonth = window?.let { text(it, "month") }.orEmpty()
    val currentEntry = readingMonths(data).firstOrNull { it.month == currentMonth }
    Surface(shape = RoundedCornerShape(24.dp), color = container(SchoolArea.READING), contentColor = ink(SchoolArea.READING)) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Outlined.MenuBook, null, Modifier.size(32.dp))
                Column {
                    Text("આ મહિનાનો સંકલ્પ", style = MaterialTheme.typography.labelLarge)
                    Text(SchoolDates.monthLabel(currentMonth), style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                }
            }
            // readingWindowOpen gets an empty object when the payload has no window, so the chip
            // still renders.
            val readingWindow = window ?: JSONObject()
            // The clock is read on each composition, so the chip reflects the time of the last
            // recompose rather than updating live.
            val windowOpen = readingWindowOpen(readingWindow, System.currentTimeMillis())
            Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (windowOpen) Icons.Outlined.LockOpen else Icons.Outlined.Lock, null, Modifier.size(16.dp))
                    // The "until" date suffix is added only when readingWindow parses to an instant.
                    // Otherwise just the open label shows.
                    Text(if (windowOpen) "નોંધણી ખુલ્લી" + SchoolDates.instant(text(readingWindow, "openUntil"))?.let { " · ${SchoolDates.format(it, "d MMM")} સુધી" }.orEmpty() else "નોંધણી હાલમાં બંધ", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Only the current month's commitment is shown, and this card does not show that
            // month's report.
            val commitment = currentEntry?.commitment
            if (commitment != null) {
                Text(text(commitment, "books"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                // targetPages is read as text and joined to the suffix as-is.
                Text(text(commitment, "targetPages") + " પાનાં વાંચવાનો સંકલ્પ", style = MaterialTheme.typography.bodyLarge)
                Text("સંકલ્પ નોંધાયેલ છે", style = MaterialTheme.typography.labelLarge)
            } else {
                Text("આ મહિનાનો સંકલ્પ નોંધાયેલ નથી", style = MaterialTheme.typography.titleMedium)
                Text("નોંધણી સામાન્ય રીતે દર મહિને 1–5 તારીખે ખુલ્લી રહે છે.", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Shows three equal-width tiles: months with a commitment, total pages read and complete months.
 * Nothing is drawn when readingMonths is empty.
 */
@Composable
internal fun ReadingSummary(data: JSONObject) {
    val months = readingMonths(data)
    if (months.isEmpty()) return
    // A null pagesRead counts as 0, and optInt also yields 0 for a missing field, so reports with
    // pages 120, null and 80 give 200. The sum runs over raw report rows, not merged months.
    val totalPages = rows(data, "reports").sumOf { if (it.isNull("pagesRead")) 0 else it.optInt("pagesRead") }
    val complete = readingCompleteMonths(data)
    // IntrinsicSize.Min together with each tile's fillMaxHeight makes all three tiles as tall as
    // the tallest one.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        listOf(Triple("${months.count { it.commitment != null }}", "મહિના સંકલ્પ", Icons.Outlined.EventNote), Triple("$totalPages", "પાનાં વાંચ્યાં", Icons.Outlined.AutoStories), Triple("$complete", "પૂર્ણ મહિના", Icons.Outlined.TaskAlt)).forEach { (value, label, icon) ->
            Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)), modifier = Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Icon(icon, null, Modifier.size(18.dp), ink(SchoolArea.READING))
                    Text(value, style = MaterialTheme.typography.headlineSmall)
                    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Timeline of every month except the window's current month, newest first, with a year header, a
 * dot-and-line rail and a card showing commitment and report.
 */
@Composable
internal fun ReadingHistory(data: JSONObject) {
    val currentMonth = data.optJSONObject("window")?.let { text(it, "month") }.orEmpty()
    // With no window, currentMonth is empty and nothing is filtered out, because readingMonths
    // never contains an empty month. The current month is then listed here too.
    val months = readingMonths(data).filter { it.month != currentMonth }
    SchoolSection("મારી વાંચનયાત્રા", "મહિના પ્રમાણે સંકલ્પ અને વાંચનનો અહેવાલ")
    // The placeholder is shown for an empty list, but the Column below still composes, just with
    // no rows.
    if (months.isEmpty()) QuietEmpty(Icons.Outlined.History, "અગાઉના મહિનાની નોંધ હજુ નથી")
    Column {
        for (index in months.indices) {
            val item = months[index]
            // The first four characters are the year. Because months are sorted newest first, each
            // year's header appears once, above its first month.
            if (index == 0 || months[index - 1].month.take(4) != item.month.take(4)) Text(item.month.take(4), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 12.dp).semantics { heading() })
            // IntrinsicSize.Min lets the left rail fill the card's height, so the connector line
            // spans the full row.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, modifier = Modifier.height(IntrinsicSize.Min)) {
                Column(Modifier.width(26.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.padding(top = 22.dp).size(12.dp).background(ink(SchoolArea.READING), CircleShape))
                    // The last month gets no connector, so the line ends at its dot.
                    if (index != months.lastIndex) Box(Modifier.width(2.dp).weight(1f).background(MaterialTheme.colorScheme.outlineVariant))
                }
                SchoolCard(modifier = Modifier.weight(1f).padding(bottom = 14.dp)) {
                    Text(SchoolDates.monthLabel(item.month), style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
                    item.commitment?.let {
                        Text(text(it, "books"), style = MaterialTheme.typography.bodyLarge)
                        StatusPill("સંકલ્પ · ${text(it, "targetPages")} પાનાં", Icons.Outlined.AutoStories, area = SchoolArea.READING)
                    } ?: Text("આ મહિનાનો સંકલ્પ ઉપલબ્ધ નથી", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    val report = item.report
                    if (report == null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Outlined.Schedule, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("અહેવાલ નોંધાયેલ નથી", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                    } else {
                        // COMPLETE picks the check icon and FOOD area colours. Every other code,
                        // including FIRST_TIME and unknown ones, gets the bookmark icon and EVENTS
                        // colours.
                        StatusPill(readingCompletionLabel(text(report, "completion")), if (text(report, "completion") == "COMPLETE") Icons.Outlined.CheckCircle else Icons.Outlined.BookmarkBorder, area = if (text(report, "completion") == "COMPLETE") SchoolArea.FOOD else SchoolArea.EVENTS)
                        Text(if (report.isNull("pagesRead")) "વાંચેલાં પાનાંની સંખ્યા નોંધાયેલ નથી" else "વાંચ્યાં · ${text(report, "pagesRead")} પાનાં", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // A month with no commitment, or with a missing targetPages, gives a
                        // target of 0.
                        val target = item.commitment?.optInt("targetPages") ?: 0
                        // The bar needs both a recorded page count and a positive target, which
                        // also keeps the division off zero. For example, 45 pages against a target
                        // of 60 passes 0.75. The ratio is not capped here, so reading beyond the
                        // target passes a value above 1.
                        if (!report.isNull("pagesRead") && target > 0) SoftBar(report.optInt("pagesRead").toFloat() / target, ink(SchoolArea.READING), container(SchoolArea.READING))
                    }
                }
            }
        }
    }
}
