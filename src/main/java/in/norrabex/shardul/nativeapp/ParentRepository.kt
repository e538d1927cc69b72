package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Performs each acknowledgement remotely before retaining the corresponding local read timestamp. */
suspend fun markConfirmedNoticesRead(
    snapshot: JSONObject,
    ids: List<String>,
    send: suspend (String) -> Unit,
    persist: () -> Unit,
): Boolean {
    val unread = snapshot.optJSONObject("notices")?.rows("data")
        .orEmpty()
        .filter { it.text("id") in ids && it.text("readAt").isBlank() }
    if (unread.isEmpty()) return false
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // One timestamp is shared by every notice in the batch.
    val now = formatter.format(Date())
    unread.forEach { notice ->
        val id = notice.text("id")
        // The remote acknowledgement comes first; if it throws, this notice keeps no local readAt.
        send(id)
        notice.put("readAt", now)
        try {
            persist()
        } catch (error: Exception) {
            // Restores the unread state so the snapshot matches storage; notices already persisted
            // earlier in the loop stay read.
            notice.put("readAt", JSONObject.NULL)
            throw error
        }
    }
    return true
}
