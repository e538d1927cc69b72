/*
 * Unit tests for the food week helpers: foodWeekStart, featuredMealDay and foodDetails. Every
 * instant is built from Kolkata wall time by ist, so each case reads as a local day and hour.
 */
package `in`.norrabex.shardul.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FoodWeekRulesTest {
    // Instants for Asia/Kolkata wall times (UTC+5:30) in the week of Monday 13 January 2025.
    private fun ist(day: Int, hour: Int, minute: Int = 0) =
        java.time.LocalDateTime.of(2025, 1, day, hour, minute).atZone(java.time.ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli()

    @Test
    fun weekStartsAtMondayMidnightInKolkata() {
        val monday = ist(13, 0)
        // Midweek, exactly at the start and one minute before the next week all map to the same
        // Monday midnight.
        assertEquals(monday, foodWeekStart(ist(15, 10)))
        assertEquals(monday, foodWeekStart(monday))
        assertEquals(monday, foodWeekStart(ist(19, 23, 59)))
        // Monday 00:10 in Kolkata is still Sunday in UTC.
        assertEquals(ist(20, 0), foodWeekStart(ist(20, 0, 10)))
    }

    @Test
    fun featuredDayMovesToTomorrowFromNoonInKolkata() {
        // The days are passed unsorted, so the result does not depend on list order.
        val days = listOf(ist(16, 0), ist(14, 0), ist(15, 0))
        // Wednesday 11:59 keeps Wednesday, and Wednesday 12:00 moves on to Thursday. Thursday
        // 12:00 gives null, because Friday is not in the list.
        assertEquals(ist(15, 0), featuredMealDay(days, ist(15, 11, 59)))
        assertEquals(ist(16, 0), featuredMealDay(days, ist(15, 12)))
        assertNull(featuredMealDay(days, ist(16, 12)))
    }

    @Test
    fun detailsSplitAtTheSchoolNoteMarker() {
        // The marker is written with escapes. Text after it becomes the note, and both parts are
        // trimmed.
        val marker = "\u0ab6\u0abe\u0ab3\u0abe\u0aa8\u0ac0 \u0aa8\u0acb\u0a82\u0aa7:"
        assertEquals("Dal, rice" to "Bring a spoon", foodDetails(" Dal, rice \n$marker  Bring a spoon "))
        // With no marker present, all of the text is the menu and the note is empty.
        assertEquals("Dal, rice" to "", foodDetails(" Dal, rice "))
    }
}
