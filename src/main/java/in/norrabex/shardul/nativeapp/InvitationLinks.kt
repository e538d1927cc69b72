package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class InvitationLinks : ViewModel() {
    var token by mutableStateOf<String?>(null)
        private set

    fun accept(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        val raw = intent.dataString ?: return
        // Only https view intents are accepted.
        if (!raw.startsWith("https://")) return
        // A failed parse returns before assigning, so any previous token stays in place.
        token = runCatching { invitationToken(raw) }.getOrNull() ?: return
    }

    fun clear() { token = null }
}
