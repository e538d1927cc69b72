/*
 * Checks that the food chart shows this week's menu with the school note and leaves out an item
 * not on the menu. It then checks that a title changed on the server appears after the test clock
 * moves on one minute.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test
import stubs.school.SchoolServer

class FoodJobTest : JobTest() {
    @Test fun foodChartShowsThisWeeksMenuByDayWithTheSchoolNoteAndRefreshesEachMinute() {
        signIn()
        open()
        press("ફૂડ ચાર્ટ")
        waitFor("ખીચડી, કઢી, પાપડ", substring = false)
        waitFor("બાળકો પોતાની ચમચી સાથે લાવે.")
        waitFor("મેથીના થેપલા.", substring = false)
        // check throws IllegalStateException, not an assertion error, if any node contains the
        // text.
        check(compose.onAllNodesWithText("બટાકાનું શાક", substring = true).fetchSemanticsNodes().isEmpty())
        refreshed()
        SchoolServer.withState { state ->
            val food = state.getJSONArray("activities").let { a -> (0 until a.length()).map(a::getJSONObject) }
            // The title is changed only after refreshed, so the new text can reach the screen only
            // through a later reload.
            food.first { it.getString("id") == "food-tue" }.put("title", "ખીચડી અને છાશ")
        }
        // Moves Compose's test clock on by 60 000 ms to reach the chart's once-a-minute refresh.
        // waitFor then polls in real time for the new title.
        compose.mainClock.advanceTimeBy(60_000)
        waitFor("ખીચડી અને છાશ")
    }
}
