package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    /** An invitation link may arrive at any time while this Activity is alive. */
    private lateinit var invitationLinks: InvitationLinks
    // Snapshot state, so the composition observes every change.
    private var noticeRequest by mutableLongStateOf(0L)
    private var noticeTarget by mutableStateOf("notices")

    /** Opens events or notices when the intent asks for it. */
    private fun openFrom(intent: Intent) {
        // Events wins when both extras are set. The counter bump lets a repeated request for the
        // same target still register.
        if (intent.getBooleanExtra("open_events", false)) {
            noticeTarget = "events"
            noticeRequest += 1
        } else if (intent.getBooleanExtra("open_notices", false)) {
            noticeTarget = "notices"
            noticeRequest += 1
        }
    }

    private fun receiveInvitation(incoming: Intent) {
        invitationLinks.accept(incoming)
        // Clear the data so the same invitation is not accepted again.
        incoming.data = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveInvitation(intent)
        openFrom(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held in a ViewModel so the token outlives configuration changes. It must exist before
        // any intent is received.
        invitationLinks = ViewModelProvider(this)[InvitationLinks::class.java]
        receiveInvitation(intent)
        enableEdgeToEdge()
        openFrom(intent)
        // This is a first launch only for a plain launcher start with no notice request and no
        // pending token. openFrom must therefore run before this.
        setContent { ShardulTheme { StartupExperience(isFirstLaunch = intent.action == Intent.ACTION_MAIN && noticeRequest == 0L && invitationLinks.token == null) {
            NativePortal(
                noticeRequest = noticeRequest,
                noticeTarget = noticeTarget,
                invitationToken = invitationLinks.token,
                onInvitationConsumed = invitationLinks::clear,
            )
        } } }
    }
}
