/*
 * Decides which URLs, requests, links and cookies the staff web surface may use, all pinned to one
 * HTTPS origin on port 443. parseAccess checks an access JSON object and builds its link through
 * resolveStaffUrl, which relies on exactOrigin and staffPath. allowedRequest applies path and
 * method rules that differ between main-frame and other loads and between the two modes.
 * externalBrowserUrl picks links to open outside, and webCookie turns one session cookie into a
 * header string only when every attribute matches. The object holds no mutable state, so calls may
 * come in any order.
 */
package `in`.norrabex.shardul.nativeapp

import android.net.Uri
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.util.Locale

/** Security policy for the staff-only web surface. */
object StaffWorkspacePolicy {
    val origin: HttpUrl = "https://school.example".toHttpUrl()
    private val roles = setOf("EDITOR", "PUBLISHER")
    private val modules = setOf("COMMUNICATIONS", "EVENTS", "FOOD", "ATTENDANCE", "READING")

    /** Accepts only an exact staff access contract; any invalid field or unknown module rejects it. */
    fun parseAccess(response: JSONObject): StaffAccess? {
        // A JSON null and a non-object value for "access" both reject the contract.
        val access = if (response.isNull("access")) return null
        else response.optJSONObject("access") ?: return null
        val linkedUrl = resolveStaffUrl(access.optString("href")) ?: return null
        val label = access.optString("name").trim().takeIf {
            it.isNotEmpty() && it.length <= 160
        } ?: return null
        val role = access.optString("role") ?: return null
        // The role must match one of the two names exactly, including case.
        if (role !in roles) return null
        val array = access.optJSONArray("modules") ?: return null
        val grantedModules = (0 until array.length())
            .map { array.optString(it) }
            .filter(modules::contains)
            .distinct()
        // Unknown entries are filtered and duplicates dropped, so any unknown or repeated module
        // shrinks the list and rejects everything, e.g. ["EVENTS","EVENTS"] gives 1 against 2.
        if (grantedModules.size != array.length()) return null
        return StaffAccess(
            linkedUrl.toString(),
            label,
            role,
            grantedModules,
        )
    }

    /** Resolves only staff paths on the exact origin; rejects protocol-relative URLs. */
    fun resolveStaffUrl(raw: String): HttpUrl? {
        // A leading "//" would resolve to another host under the origin's scheme.
        if (raw.isBlank() || raw.startsWith("//")) return null
        val url = runCatching { origin.resolve(raw) }.getOrNull() ?: return null
        return url.takeIf {
            exactOrigin(it) && it.fragment == null && it.username.isEmpty() &&
                it.password.isEmpty() && staffPath(it.encodedPath)
        }
    }

    /**
     * HttpUrl reports 443 for https without an explicit port, so only a port such as 8443 fails.
     */
    fun exactOrigin(url: HttpUrl): Boolean =
        url.scheme == "https" && url.host == origin.host && url.port == 443

    fun managementLoginUrl(): String = origin.resolve("/login")!!.toString()

    fun allowedRequest(
        raw: String,
        mainFrame: Boolean,
        method: String = "GET",
        mode: StaffWorkspaceMode = StaffWorkspaceMode.PARENT_HANDOFF,
    ): Boolean {
        val url = runCatching { raw.toHttpUrl() }.getOrNull() ?: return false
        if (!exactOrigin(url) || url.fragment != null || url.username.isNotEmpty() || url.password.isNotEmpty()) {
            return false
        }
        // Methods compare case-insensitively, so "post" counts as POST.
        val verb = method.uppercase(Locale.ROOT)
        val path = url.encodedPath
        val safeMethods = setOf("GET", "HEAD")
        val allMethods = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")
        // Main-frame navigations are read-only; handoff mode allows only /staff pages, login mode
        // also /login and /dashboard.
        if (mainFrame) {
            return verb in safeMethods && when (mode) {
                StaffWorkspaceMode.PARENT_HANDOFF -> staffPath(path)
                StaffWorkspaceMode.CREDENTIAL_LOGIN -> managementPath(path)
            }
        }
        // For other loads, handoff mode allows write methods only under /api/school/, while login
        // mode allows them on any /api/ path; other paths are read-only.
        return if (mode == StaffWorkspaceMode.PARENT_HANDOFF) when {
            path == "/api/auth/session" -> verb in safeMethods
            path.startsWith("/api/school/") -> verb in allMethods
            staffPath(path) -> verb in safeMethods
            else -> verb in safeMethods && staticPath(path)
        } else when {
            path.startsWith("/api/") -> verb in allMethods
            managementPath(path) -> verb in safeMethods
            else -> verb in safeMethods && staticPath(path)
        }
    }

    fun externalBrowserUrl(raw: String): Uri? {
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        // tel and mailto links go out without further checks.
        if (uri.scheme == "tel" || uri.scheme == "mailto") return uri
        if (uri.scheme != "https") return null
        val host = uri.host ?: return null
        // Links to the origin's own host are refused here, with case ignored.
        if (host.isBlank() || host.equals(origin.host, ignoreCase = true) || uri.userInfo != null) return null
        return uri
    }

    fun webCookie(cookie: Cookie, now: Long = System.currentTimeMillis()): String? {
        // A cookie whose expiresAt equals now counts as expired.
        if (cookie.name != "__Secure-next-auth.session-token" || cookie.value.isBlank() ||
            !cookie.secure || !cookie.httpOnly || !cookie.hostOnly ||
            cookie.domain != origin.host || cookie.path != "/" || cookie.expiresAt <= now
        ) return null
        return "${cookie.name}=${cookie.value}; Path=/; Secure; HttpOnly; SameSite=Lax"
    }

    /**
     * "/staffroom" fails, because the prefix must end in a slash.
     */
    private fun staffPath(path: String): Boolean = path == "/staff" || path.startsWith("/staff/")

    private fun managementPath(path: String): Boolean =
        path == "/login" || staffPath(path) || path == "/dashboard" || path.startsWith("/dashboard/")

    private fun staticPath(path: String): Boolean = path.startsWith("/_next/") ||
        path.startsWith("/icons/") ||
        path.startsWith("/brand/") ||
        path == "/icon.svg" ||
        path == "/favicon.ico" ||
        path == "/manifest.webmanifest"
}
