/*
 * Finds the current month in Asia/Kolkata time and decides whether its prompt shows.
 */
package `in`.norrabex.shardul.nativeapp

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

data class ReadingPrompt(
    val month: String,
    val missing: Boolean,
    val visible: Boolean,
)

fun readingPrompt(months: List<String>, now: Long): ReadingPrompt {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    calendar.timeInMillis = now
    /**
     * Calendar.MONTH is zero-based, so one is added to build a zero-padded yyyy-MM key.
     */
    val month = String.format(
        Locale.US,
        "%04d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
    )
    val missing = month !in months
    return ReadingPrompt(
        month = month,
        missing = missing,
        visible = calendar.get(Calendar.DAY_OF_MONTH) <= 5 || missing,
    )
}
