/*
 * Pins the input rules for invitation tokens and new passwords by calling the two top-level checks
 * directly.
 */
package `in`.norrabex.shardul.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountAccessRulesTest {
    /**
     * Sixty-four lowercase hex characters, the only token shape these cases accept.
     */
    private val hex = "0123456789abcdef".repeat(4)

    @Test
    fun invitationTokenTakesBareHexOrTheExactSetupLinkFragment() {
        assertEquals(hex, invitationToken("  $hex \n"))
        assertEquals(hex, invitationToken("https://portal.school.example/parent/setup#$hex"))
        assertEquals(hex, invitationToken("https://portal.school.example:443/parent/setup#$hex"))
    }

    @Test
    fun invitationTokenRefusesEveryOtherLinkOrToken() {
        // Each entry differs from an accepted input in one respect. Links differ in scheme, host,
        // port, user info, path, query, missing fragment or a space. Bare tokens differ in case or
        // length, at 63 or 65 characters.
        listOf(
            "http://portal.school.example/parent/setup#$hex",
            "https://school.example/parent/setup#$hex",
            "https://portal.school.example:8443/parent/setup#$hex",
            "https://parent@portal.school.example/parent/setup#$hex",
            "https://portal.school.example/parent/setup/#$hex",
            "https://portal.school.example/parent/setup?next=1#$hex",
            "https://portal.school.example/parent/setup",
            "https://portal school.example/parent/setup#$hex",
            hex.uppercase(),
            hex.drop(1),
            hex + "0",
        ).forEach { raw ->
            assertTrue(raw, runCatching { invitationToken(raw) }.isFailure)
        }
    }

    @Test
    fun newPasswordNeeds12CharsAndAtMost72Utf8Bytes() {
        assertFalse(validNewPassword("a".repeat(11)))
        assertTrue(validNewPassword("a".repeat(12)))
        assertTrue(validNewPassword("a".repeat(72)))
        assertFalse(validNewPassword("a".repeat(73)))
        // Each of these Gujarati letters takes three UTF-8 bytes. 24 of them make 72 bytes and
        // pass, 25 make 75 and fail, although both counts exceed 12 characters.
        assertTrue(validNewPassword("\u0a95".repeat(24)))
        assertFalse(validNewPassword("\u0a95".repeat(25)))
    }
}
