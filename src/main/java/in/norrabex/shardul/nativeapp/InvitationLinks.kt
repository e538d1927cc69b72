package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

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

/**
 * Hands back its key unchanged: there is no table of texts and no decoder behind it.
 */
internal fun strings(key: String): String = key

/**
 * Asks whether to sign out and follow a new invitation or stay. Signing out is
 * disabled while [busy].
 */
@Composable
internal fun InvitationSwitchDialog(
    busy: Boolean,
    signOut: () -> Unit,
    stay: () -> Unit,
) {
    // Tapping outside the dialog counts as staying, so the account is kept unless sign-out is
    // pressed.
    AlertDialog(
        onDismissRequest = stay,
        confirmButton = {
            TextButton(onClick = signOut, enabled = !busy) { Text(strings("native.sw.a9df3103")) }
        },
        dismissButton = {
            TextButton(onClick = stay) { Text(strings("native.sw.7700f88b")) }
        },
        title = { Text(strings("native.sw.3612c0b7")) },
        text = { Text("Opening this invitation signs out the current account on this phone.") },
    )
}
