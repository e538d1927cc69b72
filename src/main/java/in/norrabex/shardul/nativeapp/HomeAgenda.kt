/*
 * Builds and shows a home agenda of published FOOD and EVENT activities for today or the current
 * food week. homeAgenda keeps activities whose time overlaps the window, links each to the
 * placement ids its audience reaches, and sorts them by start time. HomeAgendaBlock keeps the
 * chosen range and child in saveable state. It recomputes the agenda only when its inputs change,
 * then narrows it to the chosen child, and each row sends food to the "food" route and events to
 * openEvent.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private const val DAY_MS = 24 * 60 * 60 * 1000L

fun homeAgenda(
    activities: List<JSONObject>,
    placements: List<JSONObject>,
    now: Long,
    week: Boolean
): List<HomeAgendaItem> {
    val monday = foodWeekStart(now)
    // For a single day, start from the beginning of the current day within the food week.
    val start = if (week) monday else monday + (now - monday) / DAY_MS * DAY_MS
    // The end is exclusive: an activity starting exactly at end is dropped.
    val end = start + if (week) 7 * DAY_MS else DAY_MS
    return activities.mapNotNull { activity ->
        if (text(activity, "status") != "PUBLISHED" ||
            text(activity, "kind") !in listOf("FOOD", "EVENT")
        ) {
            return@mapNotNull null
        }
        val kind = text(activity, "kind")
        val startsAt = SchoolDates.instant(text(activity, "startsAt"))
            ?: return@mapNotNull null
        // Only events carry an end time, so food activities are judged by their start alone.
        val endsAt = if (kind == "EVENT") SchoolDates.instant(text(activity, "endsAt")) else null
        // An activity is kept if it starts inside the window, or if it is an event that began
        // earlier but ends after start; with a null endsAt, an earlier start is always dropped.
        if (startsAt >= end ||
            (startsAt < start && (endsAt == null || endsAt <= start))
        ) {
            return@mapNotNull null
        }
        val audience = text(activity, "audienceType")
        // A null field means that only audience "ALL" can reach any child.
        val field = when (audience) {
            "CLASS" -> "classId"
            "GROUP" -> "tiffinGroupId"
            "BRANCH" -> "branchId"
            else -> null
        }
        val audienceId = text(activity, "audienceId")
        // A blank audienceId matches no placement, so such items get an empty children list.
        val children = placements
            .filter { audience == "ALL" || field != null && audienceId.isNotBlank() && text(it, field) == audienceId }
            .map { text(it, "id") }
        HomeAgendaItem(activity, startsAt, children)
    }.sortedBy { it.startsAt }
}

@Composable
fun HomeAgendaBlock(
    activities: List<JSONObject>,
    placements: List<JSONObject>,
    now: Long,
    showingCachedSchedule: Boolean,
    navigate: (String) -> Unit,
    openEvent: (String) -> Unit
) {
    var range by rememberSaveable { mutableStateOf("today") }
    var selectedChildId by rememberSaveable { mutableStateOf("") }
    // A saved id that no longer matches, or a single placement, yields null, which behaves like
    // "all".
    val selectedChild = placements.firstOrNull {
        text(it, "id") == selectedChildId && placements.size > 1
    }
    val week = range == "week"
    SchoolSection(
        "બાળકનું આયોજન",
        if (showingCachedSchedule) "છેલ્લે સાચવેલી માહિતી મુજબ" else null
    )
    ChoiceSegments(
        listOf("today" to "આજે", "week" to "આ અઠવાડિયે"), range, onSelected = { range = it }
    )
    if (placements.size > 1) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selectedChild == null, { selectedChildId = "" }, { Text("બધા") })
            placements.forEach { child ->
                FilterChip(
                    selected = selectedChild == child,
                    onClick = { selectedChildId = text(child, "id") },
                    label = { Text(child.displayName()) }
                )
            }
        }
    }
    // The child filter is applied outside remember, so switching chips reuses the cached agenda.
    val items = remember(activities, placements, now, week) {
        homeAgenda(activities, placements, now, week)
    }.filter { selectedChild == null || selectedChildId in it.children }
    if (items.isEmpty()) {
        QuietEmpty(
            SchoolArea.EVENTS.icon,
            "આ સમયગાળામાં કોઈ ભોજન કે કાર્યક્રમ નોંધાયેલ નથી",
            snapshotEmpty(showingCachedSchedule)
        )
    }
    items.forEach { item ->
        val activity = item.activity
        val kind = text(activity, "kind")
        val food = kind == "FOOD"
        // Names are added only when all children are shown and there is more than one to tell
        // apart.
        val childNames = if (selectedChild == null && placements.size > 1 && item.children.isNotEmpty()) {
            placements.filter { text(it, "id") in item.children }
                .joinToString(", ") { it.displayName() }
        } else {
            ""
        }
        // Food shows its date with the first part of foodDetails, events show date and time, and
        // blank parts are dropped before joining.
        val subtitle = listOf(
            SchoolDates.format(item.startsAt, if (food) "EEE, d MMM" else "EEE, d MMM · h:mm a"),
            if (food) foodDetails(text(activity, "description")).first else "",
            childNames
        ).filter { it.isNotBlank() }.joinToString(" · ")
        ActionRow(
            if (food) SchoolArea.FOOD else SchoolArea.EVENTS,
            text(activity, "title"),
            subtitle
        ) {
            if (food) navigate("food") else openEvent(text(activity, "id"))
        }
    }
}
