/*
 * Asia/Kolkata date helpers that find the Monday midnight starting an instant's week, split a
 * description at a fixed marker, and pick the earliest instant at or after a day cutoff.
 */
package `in`.norrabex.shardul.nativeapp

import java.util.Calendar
import java.util.TimeZone

const val FOOD_WEEK_MS = 604800000L

/** Start of the Monday-to-Sunday week in Asia/Kolkata time that contains [instant]. */
fun foodWeekStart(instant: Long): Long {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    calendar.timeInMillis = instant
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // Calendar numbers Sunday as 1 and Monday as 2, so Monday gives (2+5)%7=0 and Sunday gives
    // (1+5)%7=6, stepping back six days to the previous Monday.
    val daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
    calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday)
    return calendar.timeInMillis
}

fun foodDetails(description: String): Pair<String, String> {
    val marker = "\u0ab6\u0abe\u0ab3\u0abe\u0aa8\u0ac0 \u0aa8\u0acb\u0a82\u0aa7:"
    val start = description.indexOf(marker)
    // Without the marker, the whole trimmed description is the first part and the second part is
    // empty.
    if (start < 0) return description.trim() to ""
    return description.substring(0, start).trim() to
        description.substring(start + marker.length).trim()
}

fun featuredMealDay(instants: List<Long>, now: Long): Long? {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    calendar.timeInMillis = now
    // From noon onward, only days starting tomorrow are considered.
    val advanceAfterNoon = calendar.get(Calendar.HOUR_OF_DAY) >= 12
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    if (advanceAfterNoon) calendar.add(Calendar.DAY_OF_MONTH, 1)
    val today = calendar.timeInMillis
    // Returns null when the list is empty or every instant falls before the cutoff.
    return instants.filter { it >= today }.minOrNull()
}
