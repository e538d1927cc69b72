/*
 * Runs event check-in end to end. A scanned or pasted link is looked up, the chosen members are
 * confirmed, and the check-ins SchoolServer stored are compared with the receipt shown.
 */
package `in`.norrabex.shardul.nativeapp

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.school.SchoolServer

class CheckinJobTest : JobTest() {
    private fun openCheckin() {
        signIn()
        open()
        press("QR હાજરી")
    }

    @Test fun scannedLinkLooksUpConfirmsTheChosenMemberShowsTheReceiptAndLocksThemNextTime() {
        openCheckin()
        // The scanner hands back this link on the next scan.
        GmsBarcodeScanning.putNextCode(SchoolServer.checkinLink("qr-meeting-2"))
        press("કેમેરાથી QR સ્કેન")
        waitFor("ફક્ત ખરેખર સાથે આવેલા સભ્યો પસંદ કરો")
        press("આરવ પટેલ")
        press("હા, અમે હાજર છીએ — નોંધાવો")
        waitFor("હાજરી નોંધાઈ ગઈ")
        waitFor("1 પસંદ કરેલા સભ્યોની હાજરી શાળામાં સાચવાઈ ગઈ છે.")
        waitFor("આરવ પટેલ", substring = false)
        waitFor("નોંધાયેલ સમય")
        val record = SchoolServer.checkins().getJSONObject(0)
        assertEquals(1, SchoolServer.checkins().length())
        // The stored member key puts a C: prefix before the child's id.
        assertEquals("ev-meeting" to "C:c-aarav", record.getString("activityId") to record.getString("member"))
        // A pasted link for the same event shows the recorded child locked.
        press("નવી હાજરી માટે QR સ્કેન કરો")
        type("કાર્યક્રમની QR લિંક", SchoolServer.checkinLink("qr-meeting-2"))
        press("કાર્યક્રમ તપાસો")
        waitFor("પહેલેથી હાજરી નોંધાયેલી છે")
    }

    @Test fun aServerCodeShowsItsMessage() {
        openCheckin()
        // The server refuses check-in for this event with a code, and the screen must show that
        // code's message.
        type("કાર્યક્રમની QR લિંક", SchoolServer.checkinLink("qr-science-1"))
        press("કાર્યક્રમ તપાસો")
        waitFor("આ કાર્યક્રમની હાજરી બંધ છે. મદદ માટે આયોજકનો સંપર્ક કરો.")
    }
}
