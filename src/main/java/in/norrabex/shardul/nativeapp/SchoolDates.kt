/*
 * Parses timestamps carrying an explicit offset into epoch milliseconds and formats them with the
 * Gujarati locale on Asia/Kolkata time. date, dateTime and day pass through instant and then
 * format, so blank or unparseable input ends as the same fixed placeholder text.
 */
package `in`.norrabex.shardul.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SchoolDates {
    private val india = TimeZone.getTimeZone("Asia/Kolkata")
    private val gujarati = Locale("gu", "IN")

    fun instant(value: String): Long? {
        if (value.isBlank()) return null
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ")
        // Patterns are tried in order, milliseconds first; each Z is rewritten to +0000 for the Z
        // pattern letter, and non-lenient parsing makes out-of-range fields yield null.
        return formats.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                    .parse(value.replace("Z", "+0000"))?.time
            }.getOrNull()
        }
    }

    fun format(value: Long?, pattern: String = "d MMM, h:mm a"): String = value?.let {
        SimpleDateFormat(pattern, gujarati).apply { timeZone = india }.format(Date(it))
    } ?: "સમય ઉપલબ્ધ નથી"

    fun date(value: String): String = format(instant(value), "d MMM yyyy")
    fun dateTime(value: String): String = format(instant(value))
    fun day(value: String): String = format(instant(value), "d")
    fun monthLabel(value: String): String {
        if (!value.matches(Regex("""^\d{4}-(0[1-9]|1[0-2])$"""))) return "મહિનો ઉપલબ્ધ નથી"
        val parsed = SimpleDateFormat("yyyy-MM", Locale.US).apply { timeZone = india }.parse(value)
        return format(parsed?.time, "MMMM yyyy")
    }
    fun sameSchoolDay(a: Long, b: Long): Boolean {
        // Compared as India calendar dates, not UTC ones.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = india }
        return formatter.format(Date(a)) == formatter.format(Date(b))
    }
}
