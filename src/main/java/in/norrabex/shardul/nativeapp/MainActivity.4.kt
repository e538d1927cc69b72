package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Global status message; offers a refresh when the shown data came from the cache.
@Composable
private fun portalMessageCard(
    parent: ParentViewModel,
    portal: State<PortalState>,
    cached: State<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(
                if (portal.value.kind == MessageKind.ERROR) Icons.Outlined.ErrorOutline else Icons.Outlined.Info,
                contentDescription = null
            )
            Text(
                globalMessage(portal.value),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Refresh appears only when the portal reports cached data and the cached flag is also
        // set, and is disabled while a request is busy.
        if (portal.value.cached && cached.value) {
            TextButton(
                onClick = { parent.refresh() },
                enabled = !portal.value.busy
            ) {
                Text("Refresh")
            }
        }
    }
}

private fun unlockAccount(
    parent: ParentViewModel,
    onDone: () -> Unit,
    onClose: () -> Unit,
    token: String,
    password: String,
) {
    // onDone runs before onClose, so the caller sees completion before the screen is dismissed.
    parent.accountAccess(true, token, password) {
        onDone()
        onClose()
    }
}

private fun openWhatsapp(open: (String) -> Unit) {
    open("whatsapp")
}

private fun openActivate(open: (String) -> Unit) {
    open("activate")
}

@Composable
private fun portalEventFeedback(
    app: JSONObject,
    parent: ParentViewModel,
    portal: State<PortalState>,
    cached: State<Boolean>,
) {
    EventFeedback(
        app,
        portal.value.busy,
        cached.value,
        parent
    )
}

// Pops only if the given screen is still the top of the back stack.
private fun popIfOnTop(
    screen: String,
    pop: () -> Unit,
    stack: MutableState<List<String>>,
) {
    // last() throws on an empty list, so the back stack must always hold at least one screen;
    // resetToHome leaves exactly one.
    if (stack.value.last() == screen) {
        pop()
    }
}

private fun popEditProfileIfOnTop(
    pop: () -> Unit,
    stack: MutableState<List<String>>,
) {
    // Same check as popIfOnTop, fixed to the "editProfile" screen name.
    if (stack.value.last() == "editProfile") {
        pop()
    }
}

@Composable
private fun ColumnScope.schoolCardPhoto(
    app: JSONObject,
    parent: ParentViewModel,
    portal: State<PortalState>,
    cached: State<Boolean>,
) {
    // Only an error message is forwarded to the control; info messages become an empty string.
    PhotoControl(
        app,
        null,
        portal.value.busy,
        cached.value,
        if (portal.value.kind == MessageKind.ERROR) portal.value.message else "",
        parent,
        app.text("id")
    )
}

private fun popChildIfOnTop(
    screen: String,
    pop: () -> Unit,
    stack: MutableState<List<String>>,
) {
    if (stack.value.last() == screen) {
        pop()
    }
}

private fun lockAccount(
    parent: ParentViewModel,
    holder: SaveableStateHolder,
    stack: MutableState<List<String>>,
    current: String,
    password: String,
) {
    // Passing false selects the lock path; the stack resets only inside the completion callback,
    // not when the call is made.
    parent.accountAccess(false, current, password) { resetToHome(holder, stack) }
}

// Drops the saved state of every screen on the back stack and returns to home.
private fun resetToHome(
    holder: SaveableStateHolder,
    stack: MutableState<List<String>>,
) {
    // Saved state is keyed by screen name, so every entry's state is cleared before the list is
    // replaced; reassigning first would lose the names to clear.
    for (screen in stack.value) {
        holder.removeState(screen)
    }
    stack.value = listOf("home")
}

private fun checkInEvent(
    parent: ParentViewModel,
    checkin: State<CheckinState>,
    it: List<String>,
) {
    parent.eventCheckin(checkin.value.token, it)
}

@Composable
private fun portalPhoto(
    app: JSONObject,
    parent: ParentViewModel,
    portal: State<PortalState>,
    cached: State<Boolean>,
) {
    PhotoControl(
        app,
        null,
        portal.value.busy,
        cached.value,
        if (portal.value.kind == MessageKind.ERROR) portal.value.message else "",
        parent
    )
}
