/*
 * Requests a new WhatsApp login challenge for the given digits and the current role, storing the
 * server response as the shared challenge and keeping the working flag set during the call.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun startWhatsappChallenge(
    repository: ParentRepository,
    digits: String,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    role: MutableState<String>,
    challenge: MutableState<JSONObject?>,
) {
    working.value = true
    error.value = ""
    try {
        val response = repository.whatsapp(
            "/start",
            JSONObject().put("mobile", digits).put("role", role.value),
        )
        // pollWhatsappStatus later reads id, secret and expiresAt from this exact object and polls
        // only while it stays current.
        challenge.value = response
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "નંબર તપાસો. વધુ પ્રયાસ થયા હોય તો 15 મિનિટ પછી પ્રયત્ન કરો."
    } finally {
        // Runs on success, failure and cancellation, so the working flag is always cleared.
        working.value = false
    }
}
