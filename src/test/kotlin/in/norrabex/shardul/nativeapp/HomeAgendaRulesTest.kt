/*
 * Unit tests for homeAgenda on hand-built activity JSON. They cover which activities fall into
 * today or the week, the order of the results, and which children an audience reaches.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeAgendaRulesTest {
    // Wednesday 15 January 2025, 00:00 in Kolkata; the week runs from 13 to 20 January 00:00 IST.
    private val today = 1_736_879_400_000L

    /**
     * A null endsAt is stored as JSONObject.NULL, so the key is present with a JSON null. The
     * audience defaults to ALL.
     */
    private fun activity(id: String, startsAt: String, kind: String = "EVENT", endsAt: String? = null, status: String = "PUBLISHED") =
        JSONObject().put("id", id).put("kind", kind).put("status", status).put("startsAt", startsAt)
            .put("endsAt", endsAt ?: JSONObject.NULL).put("audienceType", "ALL")

    @Test
    fun todayAndWeekKeepPublishedFoodAndEventsOverlappingTheRange() {
        val activities = listOf(
            activity("tomorrow", "2025-01-15T19:00:00Z"),
            activity("lunch", "2025-01-15T06:30:00.000Z", "FOOD"),
            activity("draft", "2025-01-15T06:30:00Z", status = "DRAFT"),
            activity("notice", "2025-01-15T06:30:00Z", kind = "NOTICE"),
            activity("trip", "2025-01-14T04:00:00Z", endsAt = "2025-01-14T18:31:00Z"),
            activity("ended", "2025-01-14T04:00:00Z", endsAt = "2025-01-14T18:30:00Z"),
            activity("oldLunch", "2025-01-14T06:30:00Z", "FOOD", endsAt = "2025-01-15T06:30:00Z"),
            activity("monday", "2025-01-12T18:30:00Z", "FOOD"),
            activity("nextMonday", "2025-01-19T18:30:00Z"),
            activity("undated", ""),
        )
        // trip ends one minute after today's start and is kept; ended ends exactly at it and is
        // dropped, so the end is exclusive. oldLunch ends within today yet is dropped, so a food
        // item's end does not place it in the day. Draft, NOTICE and undated items never appear.
        assertEquals(listOf("trip", "lunch"), homeAgenda(activities, emptyList(), today, false).map { it.activity.text("id") })
        // monday starts exactly at the week's start and is in; nextMonday starts exactly at its
        // end and is out. Results are ordered by start, and trip comes before ended at an equal
        // start, as in the input.
        assertEquals(
            listOf("monday", "trip", "ended", "oldLunch", "lunch", "tomorrow"),
            homeAgenda(activities, emptyList(), today, true).map { it.activity.text("id") },
        )
    }

    @Test
    fun audienceMatchesChildrenByClassGroupOrBranch() {
        val children = listOf(
            JSONObject("""{"id":"c1","classId":"k1","tiffinGroupId":"g1","branchId":"b1"}"""),
            JSONObject("""{"id":"c2","classId":"k2","tiffinGroupId":"g1","branchId":"b2"}"""),
        )
        // Builds one activity for the given audience and returns the children it reaches; single()
        // also fails unless exactly one agenda entry comes back.
        fun childrenFor(type: String, id: String) = homeAgenda(
            listOf(activity("a", "2025-01-15T06:30:00Z").put("audienceType", type).put("audienceId", id)), children, today, false,
        ).single().children
        assertEquals(listOf("c1", "c2"), childrenFor("ALL", ""))
        assertEquals(listOf("c2"), childrenFor("CLASS", "k2"))
        assertEquals(listOf("c1", "c2"), childrenFor("GROUP", "g1"))
        assertEquals(listOf("c1"), childrenFor("BRANCH", "b1"))
        // An id is matched only against the field for its audience type, so a group id under CLASS
        // reaches nobody. An unknown type such as SCHOOL also reaches nobody.
        assertEquals(emptyList<String>(), childrenFor("CLASS", "g1"))
        assertEquals(emptyList<String>(), childrenFor("SCHOOL", "k1"))
    }
}
