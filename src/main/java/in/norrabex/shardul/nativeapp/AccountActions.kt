/*
 * Validates account inputs, then POSTs them as JSON through SchoolTransport; send accepts only a
 * response whose success flag is true and then clears the session, otherwise it throws
 * IOException.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AccountActions(
    private val transport: SchoolTransport,
    private val clearSession: () -> Unit
) {
    fun activate(token: String, password: String) {
        // The token must come back unchanged from invitationToken, or require throws.
        require(invitationToken(token) == token && validNewPassword(password))
        send("/api/parent-access/activate", JSONObject().put("token", token).put("password", password))
    }

    fun changePassword(current: String, password: String) {
        require(current.length in 1..72 && validNewPassword(password))
        send("/api/parent/password", JSONObject().put("currentPassword", current).put("newPassword", password))
    }

    private fun send(path: String, body: JSONObject) {
        // A missing or non-boolean success field counts as false.
        if (!transport.request(path, "POST", body.toString().toRequestBody("application/json".toMediaType())).optBoolean("success")) throw IOException("Account change not confirmed")
        clearSession()
    }
}
