package `in`.norrabex.shardul.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

const val PASSWORD_LOGIN_ENABLED = false

/**
 * isNull is true both for a missing key and for JSON null, so either gives an empty string instead
 * of the text "null".
 */
fun JSONObject.text(key: String): String =
    if (isNull(key)) "" else optString(key, "")

/**
 * A missing or non-array key gives an empty list, and array entries that are not objects are
 * skipped rather than failing.
 */
fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NativePortal(
    model: ParentViewModel = viewModel(),
    noticeRequest: Long = 0L,
    noticeTarget: String = "notices",
    incomingInvitation: String? = null,
    onInvitationDone: () -> Unit = {},
) {
    val updateModel: UpdateViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val staffAccess by model.staffAccess.collectAsStateWithLifecycle()
    val checkinState by model.checkinState.collectAsStateWithLifecycle()
    val online by model.online.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snapshot = state.snapshot
    val profile = snapshot?.optJSONObject("profile")?.optJSONObject("profile")

    // Screen state is keyed by the signed-in account, so another account starts fresh.
    val profileKey = profile?.let { "${it.text("mobile")}:${it.text("role")}" } ?: "signed-out"
    // A new holder per account discards all saved screen state from the previous one.
    val screenState = key(profileKey) { rememberSaveableStateHolder() }

    val portalTabs = listOf("home", "events", "reading", "family")
    val stack = rememberSaveable { mutableStateOf(listOf("home")) }
    val screen = stack.value.last()
    // A route's old saved state is cleared before it is pushed, so reopening it starts fresh. A
    // route already lower on the stack shares the same state key and loses its state too.
    val onNavigate = remember(stack, screenState) {
        { target: String ->
            screenState.removeState(target)
            stack.value = stack.value + target
        }
    }
    // The root is never popped, and the popped route's state is discarded.
    val onPop = remember(stack, screenState) {
        {
            if (stack.value.size > 1) {
                screenState.removeState(stack.value.last())
                stack.value = stack.value.dropLast(1)
            }
        }
    }
    // Leaving the activation screen also finishes the pending invitation.
    val onScreenBack = remember(screen, onInvitationDone, stack, screenState) {
        {
            if (screen == "activate") onInvitationDone()
            if (stack.value.size > 1) {
                screenState.removeState(screen)
                stack.value = stack.value.dropLast(1)
            }
        }
    }
    // Only non-tab routes lose their saved state here, so each tab keeps its scroll and inputs
    // across switches. Example: [home, events, event/7] to "reading" gives [home, reading],
    // dropping event/7's state but keeping events'.
    val onSwitchTab = remember(stack, screenState) {
        { target: String ->
            stack.value.filter { it !in portalTabs }.forEach(screenState::removeState)
            stack.value = if (target == "home") listOf("home") else listOf("home", target)
        }
    }
    // Profile pages belong to the family tab; other screens keep the tab they were opened from.
    val tab = if (screen == "profile" || screen == "editProfile") "family"
        else stack.value.lastOrNull { it in portalTabs } ?: "home"

    // Saved so the confirmation survives rotation.
    val loggingOut = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_START fires on every return to the foreground, so the refresh and update check repeat
    // each time. The observer is removed on dispose so a new owner or model does not get a second
    // one.
    DisposableEffect(lifecycleOwner, model) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    model.onForeground()
                    updateModel.check()
                }
                Lifecycle.Event.ON_RESUME -> model.touchActivity()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // An invitation link opens activation when nobody is signed in.
    LaunchedEffect(incomingInvitation, snapshot == null, state.busy) {
        if (incomingInvitation != null && snapshot == null && !state.busy && screen != "activate") {
            stack.value.forEach(screenState::removeState)
            // activate sits on top of home so backing out returns to the portal.
            stack.value = listOf("home", "activate")
        }
    }
    // A signed-in user following an invitation must log out or drop the invitation first.
    if (incomingInvitation != null && snapshot != null) {
        InvitationSwitchDialog(state.busy, { model.logout() }, onInvitationDone)
    }
    // Saved across recreation so a recreated activity with the same request number does not reopen
    // the target. Requests must grow; 0 never opens anything.
    val handledNotice = rememberSaveable { mutableLongStateOf(0L) }
    // Each notice request opens its target once.
    LaunchedEffect(noticeRequest, snapshot != null) {
        // A request that arrives while signed out waits, because this effect reruns once a
        // snapshot appears.
        if (snapshot != null && noticeRequest > handledNotice.longValue) {
            onNavigate(noticeTarget)
            handledNotice.longValue = noticeRequest
        }
    }
    // After signing in, a leftover WhatsApp handoff is not kept; the stack goes back to home.
    LaunchedEffect(snapshot != null) {
        if (snapshot != null && screen == "whatsapp") {
            stack.value.forEach(screenState::removeState)
            stack.value = listOf("home")
        }
    }
    // Cached data counts as offline even when the network is up.
    val offlineView = state.cached || !online
    val snackbarHostState = remember { SnackbarHostState() }
    // Success messages show as a snackbar; event messages only on their own event page.
    LaunchedEffect(state.message, state.kind, state.eventMessageId, screen) {
        if (state.kind == MessageKind.SUCCESS && state.message.isNotBlank() &&
            (state.eventMessageId == null || screen == "event/${state.eventMessageId}")
        ) {
            snackbarHostState.showSnackbar(state.message)
        }
    }
    // Activate, updates and whatsapp are reachable without an account; every other route falls
    // back to home once signed out and idle.
    LaunchedEffect(snapshot == null, state.busy) {
        if (snapshot == null && incomingInvitation == null && !state.busy &&
            screen !in listOf("activate", "updates", "whatsapp")
        ) {
            stack.value.forEach(screenState::removeState)
            stack.value = listOf("home")
        }
    }
    // The root never pops: at home the device back leaves the app, as Android expects.
    BackHandler(enabled = stack.value.size > 1, onBack = onScreenBack)
    // Logging out asks for confirmation first.
    if (loggingOut.value) {
        AlertDialog(
            onDismissRequest = { loggingOut.value = false },
            confirmButton = {
                TextButton(onClick = {
                    loggingOut.value = false
                    model.logout()
                }) { Text("વિદાય લો") }
            },
            dismissButton = {
                TextButton(onClick = { loggingOut.value = false }) { Text("રદ રાખો") }
            },
            icon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
            title = { Text("ખરેખર વિદાય લેવી છે?") },
            text = { Text("આ ડિવાઇસ પરથી સત્ર અને બધો સ્કૂલ ડેટા યાદી ખોલતા જ મટાડી દેવામાં આવશે.") },
        )
    }
    // containerSize is in pixels; converting to dp makes the 600 dp breakpoint density
    // independent.
    val windowWidth = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    val wide = windowWidth >= 600.dp
    val showBack = screen !in portalTabs
    // An outdated app shows only the update screen.
    if (updateModel.required) {
        UpdateRequiredScreen(updateModel)
        return
    }
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // The side rail only appears when signed in on a wide window; narrow windows use the
        // bottom bar instead.
        if (snapshot != null && wide) {
            PortalNavigation(tab, true, onSwitchTab)
        }
        Scaffold(
            modifier = Modifier.weight(1f),
            topBar = {
                Column {
                    TopAppBar(
                        title = {
                            Text(
                                when (screen) {
                                    "settings" -> "સેટિંગ્સ"
                                    "profile" -> "મારી પ્રોફાઇલ"
                                    else -> "Shardul"
                                },
                                style = MaterialTheme.typography.titleLarge
                            )
                        },
                        navigationIcon = {
                            if (showBack) {
                                IconButton(onClick = onScreenBack) {
                                    Icon(SchoolIcons.BackArrow, "પાછા", Modifier.size(24.dp))
                                }
                            } else {
                                Box(Modifier.padding(start = 16.dp, end = 8.dp)) {
                                    SchoolEmblem(34.dp)
                                }
                            }
                        },
                        actions = {
                            ThemeToggle()
                            // The profile has no tab of its own, so the bar links to it.
                            if (snapshot != null) {
                                val unread = unreadNotices(snapshot).size
                                NoticeBell(unread) {
                                    // Avoids pushing a second copy of notices on top of itself.
                                    if (screen != "notices") onNavigate("notices")
                                }
                                IconButton(
                                    onClick = { onNavigate("profile") },
                                    modifier = Modifier.semantics {
                                        contentDescription = "મારી પ્રોફાઇલ"
                                    }
                                ) {
                                    Surface(
                                        shape = CircleShape,
                                        border = BorderStroke(
                                            2.dp,
                                            if (screen == "profile") {
                                                ink(SchoolArea.FAMILY)
                                            } else {
                                                MaterialTheme.colorScheme.outlineVariant
                                            }
                                        )
                                    ) {
                                        // A missing profile still gets a placeholder photo from an
                                        // empty object.
                                        HeroPhoto(profile ?: JSONObject(), 32.dp)
                                    }
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.background
                        ),
                    )
                    if (state.busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            bottomBar = {
                // On wide layouts the rail on the left carries the destinations, so a
                // bottom bar on top of that would show the same tabs twice.
                if (snapshot != null && !wide) {
                    PortalNavigation(tab, false, onSwitchTab)
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = MaterialTheme.colorScheme.background
        ) { paddingValues ->
            Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                if (offlineView) OfflineBanner("ઓફલાઇન છો. ઉપલબ્ધ સાચવેલ માહિતી જ બતાવાઈ રહી છે.")
                if (checkinState.items.isNotEmpty() || checkinState.problem != null) {
                    CheckinBanner(checkinState, model::retryCheckins)
                }
                // Each route keeps its saved state while it stays on the stack.
                screenState.SaveableStateProvider(screen) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (screen) {
                            "activate" -> Activate(
                                snapshot = snapshot, busy = state.busy,
                                prefilledInviteGo = incomingInvitation != null,
                                onSubmit = { phone, code, name, password ->
                                    model.activate(phone, code, name, password, onInvitationDone)
                                }) { onScreenBack() }
                            "updates" -> InstallPrompt(updateModel)
                            "whatsapp" -> WhatsAppHandoff(onDone = onPop)
                            else -> if (snapshot == null) {
                                LoginScreen(state, onLogin = model::login) { onNavigate("activate") }
                            } else {
                                when (screen) {
                                    "home" -> Dashboard(snapshot, staffAccess, onNavigate)
                                    "events" -> EventsTimeline(snapshot, state)
                                    "reading" -> ReadingView(snapshot, onNavigate)
                                    "family" -> FamilyHub(snapshot, onNavigate)
                                    "profile" -> Profile(snapshot)
                                    "editProfile" -> EditProfile(snapshot, state) { payload ->
                                        model.edit(payload) { onPop() }
                                    }
                                    "notices" -> Notices(snapshot, state, rememberSaveable(profileKey) { mutableStateOf("") })
                                    "settings" -> Settings(snapshot) { action ->
                                        when (action) {
                                            SettingsActionKind.Profile -> onNavigate("profile")
                                            SettingsActionKind.EditProfile -> onNavigate("editProfile")
                                            SettingsActionKind.WhatsApp -> onNavigate("whatsapp")
                                            // Logout only opens the confirmation; the dialog does
                                            // the actual logout.
                                            SettingsActionKind.Logout -> loggingOut.value = true
                                            else -> Unit
                                        }
                                    }
                                    else -> HubList(screen, onNavigate)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
