package `in`.norrabex.shardul.nativeapp

import `in`.norrabex.shardul.nativeapp.StaffWorkspaceMode.CREDENTIAL_LOGIN
import `in`.norrabex.shardul.nativeapp.StaffWorkspaceMode.PARENT_HANDOFF
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffWorkspaceRulesTest {
    private val policy = StaffWorkspacePolicy

    private fun access(change: JSONObject.() -> Unit = {}) = JSONObject().put(
        "access",
        JSONObject("""{"href":"/staff/home","name":" Office ","role":"EDITOR","modules":["EVENTS","FOOD"]}""").apply(change),
    )

    @Test
    fun parseAccessAcceptsOnlyTheExactContract() {
        assertEquals(
            StaffAccess("https://school.example/staff/home", "Office", "EDITOR", listOf("EVENTS", "FOOD")),
            policy.parseAccess(access()),
        )
        listOf(
            JSONObject(),
            JSONObject().put("access", JSONObject.NULL),
            access { put("href", "/staffing") },
            access { put("name", " ") },
            access { put("name", "n".repeat(161)) },
            access { put("role", "VIEWER") },
            access { remove("modules") },
            access { put("modules", JSONArray(listOf("EVENTS", "PAYROLL"))) },
            access { put("modules", JSONArray(listOf("EVENTS", "EVENTS"))) },
        ).forEach { assertNull(it.toString(), policy.parseAccess(it)) }
    }

    @Test
    fun staffUrlsResolveOnlyToStaffPathsOnTheExactOrigin() {
        assertEquals("https://school.example/staff", policy.resolveStaffUrl("/staff").toString())
        assertEquals("https://school.example/staff/a?b=1", policy.resolveStaffUrl("https://school.example:443/staff/a?b=1").toString())
        listOf(
            "", "/staffing", "/login", "//evil.example/staff", "http://school.example/staff",
            "https://school.example:8443/staff", "https://evil.example/staff", "https://u:p@school.example/staff",
            "/staff#top",
        ).forEach { assertNull(it, policy.resolveStaffUrl(it)) }
    }

    @Test
    fun topLevelNavigationIsReadOnlyAndLimitedToTheModesPaths() {
        val o = "https://school.example"
        assertTrue(policy.allowedRequest("$o/staff/x", true, "head"))
        assertFalse(policy.allowedRequest("$o/staff/x", true, "POST"))
        assertFalse(policy.allowedRequest("$o/login", true))
        assertFalse(policy.allowedRequest("$o/dashboard", true))
        assertTrue(policy.allowedRequest("$o/login", true, mode = CREDENTIAL_LOGIN))
        assertTrue(policy.allowedRequest("$o/dashboard/a", true, mode = CREDENTIAL_LOGIN))
        assertTrue(policy.allowedRequest("$o/staff", true, mode = CREDENTIAL_LOGIN))
        assertFalse(policy.allowedRequest("$o/api/auth/session", true, mode = CREDENTIAL_LOGIN))
        listOf("https://evil.example/staff", "$o:8443/staff", "http://school.example/staff", "$o/staff#x", "https://u@school.example/staff", "not a url")
            .forEach { assertFalse(it, policy.allowedRequest(it, true)) }
    }

    @Test
    fun handoffSubresourcesWriteOnlyUnderApiSchool() {
        val o = "https://school.example"
        assertTrue(policy.allowedRequest("$o/api/school/events", false, "patch"))
        assertFalse(policy.allowedRequest("$o/api/school/events", false, "OPTIONS"))
        assertTrue(policy.allowedRequest("$o/api/auth/session", false))
        assertFalse(policy.allowedRequest("$o/api/auth/session", false, "POST"))
        assertFalse(policy.allowedRequest("$o/api/parent/profile", false))
        assertFalse(policy.allowedRequest("$o/staff/x", false, "POST"))
        assertTrue(policy.allowedRequest("$o/_next/static/a.js", false))
        assertFalse(policy.allowedRequest("$o/_next/static/a.js", false, "POST"))
        assertFalse(policy.allowedRequest("$o/dashboard", false))
    }

    @Test
    fun loginSubresourcesWriteUnderAllOfApi() {
        val o = "https://school.example"
        assertTrue(policy.allowedRequest("$o/api/auth/callback/credentials", false, "POST", CREDENTIAL_LOGIN))
        assertTrue(policy.allowedRequest("$o/dashboard", false, mode = CREDENTIAL_LOGIN))
        assertFalse(policy.allowedRequest("$o/dashboard", false, "POST", CREDENTIAL_LOGIN))
        assertTrue(policy.allowedRequest("$o/favicon.ico", false, mode = CREDENTIAL_LOGIN))
        assertFalse(policy.allowedRequest("$o/uploads/a.png", false, mode = CREDENTIAL_LOGIN))
        assertFalse(policy.allowedRequest("$o/uploads/a.png", false, mode = PARENT_HANDOFF))
    }

    @Test
    fun externalBrowserTakesTelMailtoAndOtherHttpsHostsOnly() {
        listOf("tel:+919876543210", "mailto:office@school.example", "https://maps.example/place")
            .forEach { assertEquals(it, policy.externalBrowserUrl(it).toString()) }
        listOf("https://School.Example/staff", "http://maps.example/", "https://u@maps.example/", "https:///path", "intent://x")
            .forEach { assertNull(it, policy.externalBrowserUrl(it)) }
    }

    @Test
    fun webCookiePassesOnlyTheLiveHostOnlySecureHttpOnlyRootSessionCookie() {
        val now = 1_700_000_000_000L
        fun cookie(change: Cookie.Builder.() -> Unit = {}) = Cookie.Builder()
            .name("__Secure-next-auth.session-token").value("abc").hostOnlyDomain("school.example")
            .path("/").secure().httpOnly().expiresAt(now + 1_000).apply(change).build()
        assertEquals("__Secure-next-auth.session-token=abc; Path=/; Secure; HttpOnly; SameSite=Lax", policy.webCookie(cookie(), now))
        val insecure = Cookie.Builder().name("__Secure-next-auth.session-token").value("abc")
            .hostOnlyDomain("school.example").path("/").httpOnly().expiresAt(now + 1_000).build()
        val script = Cookie.Builder().name("__Secure-next-auth.session-token").value("abc")
            .hostOnlyDomain("school.example").path("/").secure().expiresAt(now + 1_000).build()
        listOf(
            cookie { name("next-auth.session-token") },
            cookie { domain("school.example") },
            cookie { hostOnlyDomain("evil.example") },
            cookie { path("/staff") },
            cookie { expiresAt(now) },
            insecure,
            script,
        ).forEach { assertNull(it.toString(), policy.webCookie(it, now)) }
    }

    @Test
    fun onlyTheLatestWebViewOwnerMayReleaseAndOnlyThenClear() {
        val ownership = StaffWebOwnership()
        val first = ownership.reserve("portal")
        val second = ownership.reserve("staff", CREDENTIAL_LOGIN)
        assertNull(ownership.release(first))
        val released = ownership.release(second)!!
        assertTrue(ownership.mayClear(released))
        ownership.reserve("again")
        assertFalse(ownership.mayClear(released))
        assertTrue(ownership.mayClear(ownership.invalidate()))
    }
}
