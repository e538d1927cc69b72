/*
 * Exercises the reading and profile helpers on plain JSON snapshots and clock millis, with no
 * Android runtime. The cases cover the monthly prompt, the window flag, joining pledges with
 * reports, which routes keep a form draft, and the profile checklists with their rounded percent.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadingAndProfileRulesTest {
    @Test
    fun readingPromptUsesTheKolkataMonthAndShowsEarlyOrWhenMissing() {
        // 31 May 2025 19:00 UTC is already 1 June in Kolkata.
        val firstJune = 1_748_718_000_000L
        assertEquals(ReadingPrompt("2025-06", missing = false, visible = true), readingPrompt(listOf("2025-06"), firstJune))
        // Five days on, a month that has a pledge no longer shows the prompt, while a missing
        // month shows it whatever the day.
        val sixthJune = firstJune + 5 * 86_400_000L
        assertEquals(ReadingPrompt("2025-06", missing = false, visible = false), readingPrompt(listOf("2025-06"), sixthJune))
        assertEquals(ReadingPrompt("2025-06", missing = true, visible = true), readingPrompt(listOf("2025-05"), sixthJune))
    }

    @Test
    fun readingWindowIsOpenOnlyWithTheFlagAndAFutureOpenUntil() {
        val now = SchoolDates.instant("2025-06-03T10:00:00Z")!!
        assertTrue(readingWindowOpen(JSONObject("""{"open":true,"openUntil":"2025-06-03T10:00:00.001Z"}"""), now))
        // The window needs openUntil strictly after now: one millisecond later opens it and the
        // same instant closes it. A missing openUntil closes it even with the flag set.
        assertFalse(readingWindowOpen(JSONObject("""{"open":true,"openUntil":"2025-06-03T10:00:00Z"}"""), now))
        assertFalse(readingWindowOpen(JSONObject("""{"open":false,"openUntil":"2025-07-01T00:00:00Z"}"""), now))
        assertFalse(readingWindowOpen(JSONObject("""{"open":true}"""), now))
    }

    @Test
    fun readingHistoryJoinsMonthsNewestFirstAndFindsLastMonthsReport() {
        val data = JSONObject(
            """{"window":{"previous":"2024-12"},
               "commitments":[{"month":"2024-12","book":"A"},{"month":"2025-01","book":"B"},{"month":"2024-13"}],
               "reports":[{"month":"2024-09","completion":"COMPLETE"},{"month":"2024-12","completion":"MOST"},{"month":""}]}""",
        )
        // 2024-13 and the empty month are dropped. 2025-01 has only a pledge, so its report is
        // null and shows "-", while 2024-09 has only a report and is still listed.
        assertEquals(
            listOf("2025-01" to "-", "2024-12" to "MOST", "2024-09" to "COMPLETE"),
            readingMonths(data).map { it.month to (it.report?.text("completion") ?: "-") },
        )
        assertEquals("MOST", previousReadingReport(data)?.text("completion"))
        // With window.previous at 2024-11 no report matches, so the lookup yields null rather than
        // falling back to another month.
        assertEquals(null, previousReadingReport(JSONObject(data.toString()).put("window", JSONObject().put("previous", "2024-11"))))
    }

    @Test
    fun formDraftsSurviveOnlyOnEditingRoutes() {
        // Editing routes carrying an id keep drafts; the bare editChild and the similar-looking
        // list routes do not.
        listOf("editProfile", "reading", "editChild/c1", "event/e1").forEach { assertTrue(it, retainsFormDraft(it)) }
        listOf("home", "events", "editChild", "eventList", "profile", "password").forEach { assertFalse(it, retainsFormDraft(it)) }
    }

    @Test
    fun parentChecklistCountsPhotoFlagsAndRoundsThePercent() {
        val parent = JSONObject("""{"hasPhoto":true,"nameGuj":"રમેશ","bloodGroup":null,"education":" ","occupation":"Farmer"}""")
        assertEquals(listOf("બ્લડ ગ્રૂપ", "શિક્ષણ", "ઈમેલ"), profileSuggestions(parent, false))
        // The blank education text counts as missing just like the null blood group; at 107, 2 of
        // 3 is 66.7 and rounds up to 67, and an empty list counts as complete.
        assertEquals(50, completionPercent(parentProfileChecklist(parent)))
        assertEquals(67, completionPercent(listOf("a" to true, "b" to true, "c" to false)))
        assertEquals(100, completionPercent(emptyList()))
    }

    @Test
    fun childChecklistTreatsTheTextNullAsMissing() {
        // The photo is an object, so it counts; dateOfBirth holds the four-letter text null and is
        // reported missing, while an empty object lacks all three.
        val child = JSONObject("""{"photo":{"id":"p"},"dateOfBirth":"null","address":"Main road"}""")
        assertEquals(listOf("જન્મતારીખ"), profileSuggestions(child, true))
        assertEquals(listOf("ફોટો", "જન્મતારીખ", "સરનામું"), profileSuggestions(JSONObject(), true))
    }
}
