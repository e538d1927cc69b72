/*
 * Polls the WhatsApp status endpoint every three seconds for one login challenge until it expires,
 * reaches a final status, or stops being the current challenge. Each final outcome clears the
 * shared challenge state and either calls the stored login callback or sets an error message. A
 * reported role mismatch also switches the shared role.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun pollWhatsappStatus(
    current: JSONObject,
    repository: ParentRepository,
    challenge: MutableState<JSONObject?>,
    error: MutableState<String>,
    onLogin: State<(String, String) -> Unit>,
    mobile: MutableState<String>,
    role: MutableState<String>,
) {
    // The identity comparison means that replacing or clearing the challenge elsewhere ends
    // polling once the current pass finishes.
    while (challenge.value === current) {
        // A missing or unparseable expiresAt falls back to 0L, so the challenge counts as already
        // expired.
        if ((SchoolDates.instant(current.getString("expiresAt")) ?: 0L) <= System.currentTimeMillis()) {
            challenge.value = null
            error.value = "સમય પૂરો થયો. ફરી કોડ મેળવો."
            return
        }
        try {
            val response = repository.whatsapp(
                "/status",
                JSONObject().put("id", current.getString("id")).put("secret", current.getString("secret")),
            )
            // Each status other than PENDING clears the challenge and returns, while PENDING keeps
            // polling and either clears the error or sets the wrong-sender hint.
            when (val status = response.getString("status")) {
                "APPROVED" -> {
                    challenge.value = null
                    onLogin.value(current.getString("id"), current.getString("secret"))
                    return
                }
                "REGISTERED_AS_FATHER", "REGISTERED_AS_MOTHER" -> {
                    val asMother = status == "REGISTERED_AS_MOTHER"
                    val label = if (asMother) "માતા" else "પિતા"
                    // Switch to the role the number is registered under.
                    role.value = if (asMother) "MOTHER" else "FATHER"
                    challenge.value = null
                    error.value = "આ નંબર $label તરીકે નોંધાયેલ છે — “$label” પસંદ કર્યું છે, ફરી પ્રવેશ કરો."
                    return
                }
                "NOT_REGISTERED" -> {
                    challenge.value = null
                    // For example, "+91 12345-67890" becomes "1234567890".
                    val digits = mobile.value.filter(Char::isDigit).takeLast(10)
                    error.value =
                        "આ નંબર ($digits) શાળામાં અભિભાવક તરીકે નોંધાયેલ નથી. નંબર તપાસો, અથવા નોંધાયેલ નંબર બદલાયો હોય તો શાળાનો સંપર્ક કરો."
                    return
                }
                "PENDING" -> error.value =
                    if (response.optString("hint") == "WRONG_SENDER") {
                        "સંદેશ બીજા નંબરવાળા WhatsApp માંથી ગયો છે. ${spacedMobile(digitsOf(mobile.value))} નંબરવાળું WhatsApp પસંદ કરીને ફરી Send કરો."
                    } else {
                        ""
                    }
                else -> {
                    challenge.value = null
                    error.value = "આ વિનંતી પૂરી થઈ ગઈ. ફરી કોડ મેળવો."
                    return
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network or parsing failures do not end polling; the loop retries after the delay.
            error.value = "જોડાણ તપાસો. ફરી તપાસ થઈ રહી છે."
        }
        delay(3_000)
    }
}
