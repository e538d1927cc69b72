/*
 * Pins three pure check-in helpers. The first pulls the QR token from a bare token or the exact
 * check-in link. The second picks the user message for each failure. The third builds member keys
 * that tell guardians apart from children.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EventCheckinRulesTest {
    /**
     * A non-empty prefix like this one, a dot, then exactly 43 characters.
     */
    private val token = "evt_1-A." + "s".repeat(43)
    private val link = "https://checkin.example/parent/checkin"

    @Test
    fun qrTokenTakesBareTokenOrTheExactCheckinLinkFragment() {
        assertEquals(token, eventQrToken(" $token "))
        assertEquals(token, eventQrToken("$link#$token"))
        assertEquals(token, eventQrToken("https://checkin.example:443/parent/checkin#$token"))
        // The prefix may run to 256 characters; 257 is refused below.
        val longest = "a".repeat(256) + "." + "b".repeat(43)
        assertEquals(longest, eventQrToken(longest))
    }

    @Test
    fun qrTokenRefusesOtherLinksAndShapesWithIllegalArgument() {
        listOf(
            "https://school.example/parent/checkin#$token",
            "https://checkin.example:8443/parent/checkin#$token",
            "https://u@checkin.example/parent/checkin#$token",
            "https://checkin.example/parent/checkin/#$token",
            "$link?x=1#$token",
            link,
            "https://checkin example/parent/checkin#$token",
            "a".repeat(257) + "." + "b".repeat(43),
            "evt." + "s".repeat(42),
            "evt." + "s".repeat(44),
            "evt!." + "s".repeat(43),
            "." + "s".repeat(43),
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { eventQrToken(raw) } }
    }

    @Test
    fun recoveryShowsServerWindowFixedCodeMessagesOrFallbacks() {
        // A window error passes the server's own text through, while an invalid-QR code gets a
        // fixed message whatever the server said.
        assertEquals("9 થી 11", checkinRecovery(SchoolError(409, "9 થી 11", "EVENT_CHECKIN_OUTSIDE_WINDOW")))
        assertEquals(
            "આ કાર્યક્રમનો QR માન્ય નથી. સ્થળ પર દર્શાવેલો શાળા QR ફરી સ્કેન કરો.",
            checkinRecovery(SchoolError(400, "server text", "EVENT_QR_INVALID")),
        )
        // These two codes get one shared message regardless of the server's text.
        assertEquals(
            checkinRecovery(SchoolError(403, "a", "EVENT_OUT_OF_SCOPE")),
            checkinRecovery(SchoolError(403, "b", "FAMILY_NOT_INVITED")),
        )
        // An unknown code falls back to the server's text. A local bad argument and a network
        // failure each get a fixed message.
        assertEquals("server text", checkinRecovery(SchoolError(500, "server text", "SOMETHING_NEW")))
        assertEquals("કાર્યક્રમનો માન્ય શાળા QR આપો.", checkinRecovery(IllegalArgumentException()))
        assertEquals(
            "હાજરીની પુષ્ટિ મળી નથી. ઇન્ટરનેટ તપાસીને ફરી પ્રયાસ કરો; પહેલેથી નોંધાયેલી હાજરી ફરી ઉમેરાશે નહીં.",
            checkinRecovery(IOException("timeout")),
        )
    }

    @Test
    fun membersAreKeyedByKindSoRecordedOnesMatchTheirOwnEntry() {
        val details = JSONObject(
            """{"recorded":["C:7"],"family":{"guardians":[{"id":"7"}],"children":[{"id":"7"}]}}""",
        )
        val recorded = recordedMembers(details)
        // A guardian and a child with the same id get G: and C: keys, so the recorded C:7 marks
        // only the child. Missing details give no recorded members.
        assertEquals(listOf("G:7" to false, "C:7" to true), checkinMembers(details).map { it.first to (it.first in recorded) })
        assertEquals(emptySet<String>(), recordedMembers(JSONObject()))
    }
}
