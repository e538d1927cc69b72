/*
 * Drives the reading screen against the stub school server. The cases are saving a pledge with
 * last month's report, the validation that blocks a zero-page pledge, and the view shown when the
 * window is closed. Each test opens the portal, taps the reading entry and waits for its heading
 * before acting.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.school.SchoolServer

class ReadingJobTest : ParentFormsJobTest() {
    private fun openReading() {
        openPortal()
        compose.onNodeWithText("વાંચન").performClick()
        waitFor("વાંચનનો સમય")
    }

    @Test fun readingJobSavesThePledgeAndLastMonthsReport() {
        openReading()
        tap("સંકલ્પ અને ગયા મહિનાનો અહેવાલ નોંધાવો")
        type("આ મહિને કયું પુસ્તક વાંચશો?", "સરસ્વતીચંદ્ર")
        type("વાંચવાના પાનાં", "250")
        type("ગયા મહિને વાંચેલા પાનાં", "180")
        tap("મોટાભાગે પૂર્ણ")
        tap("સંકલ્પ સાચવો")
        waitFor("250 પાનાં વાંચવાનો સંકલ્પ")
        // The chosen completion is echoed with its percent band, 51–99% for MOST.
        waitFor("મોટાભાગે પૂર્ણ · 51–99%")
        waitFor("330") // pages read over both reported months
        SchoolServer.withState { state ->
            val reading = state.getJSONObject("reading")
            // New pledges are appended, so the last commitment in server state is the one just
            // saved.
            val pledge = reading.getJSONArray("commitments").let { it.getJSONObject(it.length() - 1) }
            assertEquals("સરસ્વતીચંદ્ર 250", "${pledge.getString("books")} ${pledge.getInt("targetPages")}")
            // The saved report lands second in the server's reports array.
            val report = reading.getJSONArray("reports").getJSONObject(1)
            assertEquals("180 MOST", "${report.getInt("pagesRead")} ${report.getString("completion")}")
        }
    }

    @Test fun readingJobKeepsAPledgeOfZeroPagesWithTheCodesMessage() {
        openReading()
        tap("સંકલ્પ અને ગયા મહિનાનો અહેવાલ નોંધાવો")
        type("આ મહિને કયું પુસ્તક વાંચશો?", "સરસ્વતીચંદ્ર")
        type("વાંચવાના પાનાં", "0")
        // With 0 pages the range message appears and the save button stays disabled.
        waitFor("પુસ્તકનું નામ અને 1–100000 વચ્ચે પાનાંનો સંકલ્પ ઉમેરો.")
        compose.onNodeWithText("સંકલ્પ સાચવો").assertIsNotEnabled()
    }

    @Test fun readingJobWithTheWindowClosedShowsTheContactSchoolNote() {
        // Closing the window in server state before opening means the screen loads it already
        // closed and offers no form entry.
        SchoolServer.withState { it.getJSONObject("reading").put("open", false) }
        openReading()
        waitFor("નોંધણી હાલમાં બંધ")
        waitFor("સુધારા માટે શાળાનો સંપર્ક કરો.")
        compose.onAllNodesWithText("સંકલ્પ અને ગયા મહિનાનો અહેવાલ નોંધાવો").assertCountEquals(0)
    }
}
