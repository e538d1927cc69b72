/*
 * Sends a cancel request for a challenge, identified by its id and secret, to the WhatsApp status
 * endpoint, ignoring any failure so cancelling never throws.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

internal suspend fun cancelWhatsappChallenge(repository: ParentRepository, current: JSONObject) {
    runCatching {
        repository.whatsapp(
            "/status",
            JSONObject()
                .put("id", current.getString("id"))
                .put("secret", current.getString("secret"))
                .put("cancel", true),
        )
    }
}
