package `in`.norrabex.shardul.nativeapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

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
