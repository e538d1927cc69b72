/*
 * Builds the parent portal UI. The Activity turns invitation links and notice or event intent
 * extras into state, then renders NativePortal. NativePortal keeps a saveable back stack of route
 * names and a SaveableStateHolder. navigateTo, popRoute, popRouteKeepingDraft and switchTab edit
 * that stack and discard the saved state of routes that leave it. PortalRouteHost renders the top
 * route through NativePortalContent, which picks a screen by route name or prefix and wires it to
 * ParentViewModel calls. A null snapshot means signed out, so the sign-in and activation screens
 * replace the portal.
 */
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
import androidx.compose.runtime.key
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
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Person2
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.delay
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.Image
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

/**
 * Single Activity for the parent app. Intent handling writes only the two snapshot fields below
 * and the InvitationLinks ViewModel; the composition reads those and the ViewModel's token.
 */
class MainActivity : ComponentActivity() {

    /** An invitation link may arrive at any time while this Activity is alive. */
    private lateinit var invitationLinks: InvitationLinks
    // Snapshot state, so the composition observes every change.
    private var noticeRequest by mutableLongStateOf(0L)
    /**
     * Route opened the next time noticeRequest grows. openFrom sets this before bumping the
     * counter, so the effect that reacts to the counter already sees the right target.
     */
    private var noticeTarget by mutableStateOf("notices")

    /** Opens events or notices when the intent asks for it. */
    private fun openFrom(intent: Intent) {
        // open_events is checked first, so an intent carrying both extras opens events. The
        // counter grows instead of a flag being set, so a repeated request for the same target
        // still differs from the last value NativePortal handled. Example: two taps on notices
        // give 1, then 2, and each opens notices once.
        if (intent.getBooleanExtra("open_events", false)) {
            noticeTarget = "events"
            noticeRequest += 1
        } else if (intent.getBooleanExtra("open_notices", false)) {
            noticeTarget = "notices"
            noticeRequest += 1
        }
    }

    /**
     * invitationLinks must already be assigned, because the lateinit field throws on access before
     * that. onCreate sets it before its first call here.
     */
    private fun receiveInvitation(incoming: Intent) {
        invitationLinks.accept(incoming)
        // Clear the data so the same invitation is not accepted again.
        incoming.data = null
    }

    /**
     * A new intent reaching a running Activity is handled here. setIntent is not called, so the
     * Activity's own intent, which the first-launch check in onCreate reads, stays the one it was
     * created with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveInvitation(intent)
        openFrom(intent)
    }

    /**
     * Order matters here. The ViewModel is fetched before receiveInvitation uses it, and openFrom
     * runs before setContent so the first composition already sees any notice request.
     * InvitationLinks comes from ViewModelProvider, so its token outlives a rotation, while this
     * Activity object does not.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        invitationLinks = ViewModelProvider(this)[InvitationLinks::class.java]
        receiveInvitation(intent)
        enableEdgeToEdge()
        openFrom(intent)
        // First launch means a plain launcher start with no notice request and no pending token.
        // Example: a notification intent with open_notices=true leaves noticeRequest at 1, so
        // isFirstLaunch is false and the startup experience is told so.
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

const val PASSWORD_LOGIN_ENABLED = false

/**
 * isNull is true both for a missing key and for an explicit JSON null. Testing it first stops
 * optString from returning a null as the text "null". Example: {"readAt": null} gives "".
 */
fun JSONObject.text(key: String): String =
    if (isNull(key)) "" else optString(key, "")

/**
 * A missing key, or a value that is not an array, gives an empty list. Entries that are not
 * objects are dropped by mapNotNull. Example: [{"id":"1"}, 5, null] yields one row.
 */
fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

/**
 * Root composable of the portal. collectAsStateWithLifecycle reads the model's flows only while
 * the lifecycle is at least STARTED. The stack starts as [home], and every write in this file
 * keeps home first and at least one entry, so stack.value.last() never meets an empty list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NativePortal(
    model: ParentViewModel = viewModel(),
    noticeRequest: Long = 0L,
    noticeTarget: String = "notices",
    invitationToken: String? = null,
    onInvitationConsumed: () -> Unit = {},
) {
    val updateModel: UpdateViewModel = viewModel()
    // The State objects themselves go on to NativePortalContent, which reads them there.
    val portalState = model.state.collectAsStateWithLifecycle()
    val state by portalState
    val staffAccess = model.staffAccess.collectAsStateWithLifecycle()
    val checkinState = model.checkinState.collectAsStateWithLifecycle()
    val online = model.online.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snapshot = state.snapshot
    // The profile sits one level down, under profile.profile in the snapshot. It is null whenever
    // the snapshot is null or lacks either level.
    val profile = snapshot?.optJSONObject("profile")?.optJSONObject("profile")

    // Screen state is keyed by the signed-in account, so another account starts fresh.
    val profileKey = profile?.let { "${it.text("mobile")}:${it.text("role")}" } ?: "signed-out"
    // key creates a fresh holder whenever profileKey changes. Example: mobile M and role FATHER
    // give "M:FATHER". Signing out turns this into "signed-out", so no route reuses values saved
    // under the previous key.
    val screenState = key(profileKey) { rememberSaveableStateHolder() }

    // Routes outside this list count as sub-screens: the top bar gives them a back arrow instead
    // of the emblem.
    val portalTabs = listOf("home", "events", "reading", "family")
    // Back stack of route names, with the top last, kept in saved instance state. Route names
    // double as keys in screenState, so a route's rememberSaveable values last only until its key
    // is removed.
    val stack = rememberSaveable { mutableStateOf(listOf("home")) }
    val screen = stack.value.last()
    // A route already on the stack is popped back to rather than pushed twice (navigateTo).
    val onNavigate = remember(stack, screenState) {
        { target: String -> navigateTo(screenState, stack, target) }
    }
    // Plain pop. The top route's saved state is always discarded, even for a route that
    // retainsFormDraft would keep.
    val onPop = remember(stack, screenState) {
        { popRoute(screenState, stack) }
    }
    // Pops keeping a form draft. No refresh after "activate": signed out, it would only meet a 401
    // and hide the success message.
    val routeBack = remember(stack, screenState) {
        { popRouteKeepingDraft(stack.value.last(), {}, screenState, stack) }
    }
    // Leaving the activation screen also finishes the pending invitation.
    val onScreenBack = remember(screen, onInvitationConsumed, routeBack) {
        {
            if (screen == "activate") onInvitationConsumed()
            routeBack()
        }
    }
    // Routes outside the new stack lose their saved state unless they keep a form draft. Example:
    // [home, events, event/7] to "reading" gives [home, reading], keeping event/7's draft.
    val onSwitchTab = remember(stack, screenState) {
        { target: String -> switchTab(screenState, stack, target) }
    }
    // Profile pages belong to the family tab; other screens keep the tab they were opened from.
    val tab = if (screen == "profile" || screen == "editProfile") "family"
        else stack.value.lastOrNull { it in portalTabs } ?: "home"

    // Shows the logout confirmation while true. The settings and profile screens set it; the
    // dialog's buttons clear it.
    val loggingOut = rememberSaveable { mutableStateOf(false) }
    // Saved so an open profile editor is still known after rotation.
    val editingProfile = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_RESUME fires on every return to the foreground, so the refresh and update check repeat
    // each time. The observer is removed on dispose so a new owner or model does not get a second
    // one.
    DisposableEffect(lifecycleOwner, model) {
        observeResume(lifecycleOwner, model, updateModel, this)
    }
    // An invitation link opens activation when nobody is signed in.
    LaunchedEffect(invitationToken, snapshot == null, state.busy) {
        // The screen check stops the effect from resetting an activation screen that is already
        // open. The effect also waits until busy is false before changing anything.
        if (invitationToken != null && snapshot == null && !state.busy && screen != "activate") {
            // Unlike switchTab, this discards saved state for every route on the stack, form
            // drafts included.
            stack.value.forEach(screenState::removeState)
            // activate sits on top of home so backing out returns to the portal.
            stack.value = listOf("home", "activate")
        }
    }
    if (invitationToken != null && snapshot != null) {
        // Signed in with a pending token, the dialog offers to log out or to drop the invitation.
        // If logout leaves the snapshot null while the token is still set, the effect above then
        // opens activation.
        InvitationSwitchDialog(state.busy, { model.logout() }, onInvitationConsumed)
    }
    // Number of the last request already opened. It is saved so that a rotation does not open the
    // target again. Example: noticeRequest 2 with handledNotice 1 navigates once and stores 2;
    // later runs compare 2 > 2, which is false.
    val handledNotice = rememberSaveable { mutableLongStateOf(0L) }
    // Each notice request opens its target once.
    LaunchedEffect(noticeRequest, snapshot != null) {
        // While signed out, the request waits. The snapshot != null key restarts this effect at
        // sign-in, and the target opens then.
        if (snapshot != null && noticeRequest > handledNotice.longValue) {
            onNavigate(noticeTarget)
            handledNotice.longValue = noticeRequest
        }
    }
    LaunchedEffect(snapshot != null) {
        // The WhatsApp sign-in route only applies while signed out, so home replaces it as soon as
        // a snapshot arrives.
        if (snapshot != null && screen == "whatsapp") {
            stack.value.forEach(screenState::removeState)
            stack.value = listOf("home")
        }
    }
    // True when the shown data came from the cache or the device reports no connection. It drives
    // the offline banner and is passed down to the screens.
    val offlineView = state.cached || !online.value
    val snackbarHostState = remember { SnackbarHostState() }
    // Success messages show as a snackbar; event messages only on their own event page.
    LaunchedEffect(state.message, state.kind, state.eventMessageId, screen) {
        // Example: eventMessageId 7 shows the snackbar only on event/7. Because screen is a key,
        // the effect restarts on every route change and checks the condition again.
        if (state.kind == MessageKind.SUCCESS && state.message.isNotBlank() &&
            (state.eventMessageId == null || screen == "event/${state.eventMessageId}")
        ) {
            snackbarHostState.showSnackbar(state.message)
        }
    }
    LaunchedEffect(snapshot == null, state.busy) {
        // Signed-out cleanup. Any portal route drops back to home, except the three routes usable
        // without a session. It waits for busy to clear and leaves invitation handling to the
        // effect above.
        if (snapshot == null && invitationToken == null && !state.busy &&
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
        // The confirm button clears the flag before calling logout, so the dialog is gone by the
        // time logout starts.
        AlertDialog(
            onDismissRequest = { loggingOut.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmLogout(model, loggingOut) },
                    content = ComposableSingletonsMainActivity.logoutConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { loggingOut.value = false },
                    content = ComposableSingletonsMainActivity.logoutCancelLabel,
                )
            },
            icon = ComposableSingletonsMainActivity.logoutDialogIcon,
            title = ComposableSingletonsMainActivity.logoutDialogTitle,
            text = ComposableSingletonsMainActivity.logoutDialogText,
        )
    }
    // containerSize is in pixels; converting with the current density gives dp. Example: 1080 px
    // at density 2.625 is about 411 dp, below 600 dp, so the phone layout with a bottom bar is
    // used.
    val windowWidth = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    val wide = windowWidth >= 600.dp
    val showBack = screen !in portalTabs
    // An outdated app shows only the update screen.
    if (updateModel.required) {
        UpdateRequiredScreen(updateModel)
        // The return comes after the effects and dialogs above have already been composed, so
        // resume checks and notice handling keep running behind the update screen.
        return
    }
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // The rail appears only when signed in, beside the Scaffold. The Scaffold takes the
        // remaining width through weight(1f).
        if (snapshot != null && wide) {
            PortalNavigation(tab, true, onSwitchTab)
        }
        Scaffold(
            modifier = Modifier.weight(1f),
            topBar = {
                Column {
                    // Only settings and profile have their own title; every other route shows the
                    // app name.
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
                                // Sub-screens use the same back path as the system back button, so
                                // leaving activation from here also consumes the invitation.
                                IconButton(
                                    onClick = onScreenBack,
                                    content = ComposableSingletonsMainActivity.backIcon,
                                )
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
                                // Recounted from the snapshot on each recomposition, so the badge
                                // follows the latest snapshot's readAt values.
                                val unread = unreadNotices(snapshot).size
                                NoticeBell(unread) {
                                    if (screen != "notices") onNavigate("notices")
                                }
                                IconButton(
                                    onClick = { onNavigate("profile") },
                                    modifier = Modifier.semantics {
                                        contentDescription = "મારી પ્રોફાઇલ"
                                    }
                                ) {
                                    // The avatar ring takes the family colour only while the
                                    // profile screen is on top.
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
                                        // With no profile, an empty object is passed, so HeroPhoto
                                        // is still called with no fields rather than skipped.
                                        HeroPhoto(profile ?: JSONObject(), 32.dp)
                                    }
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.background
                        ),
                    )
                    // The strip under the bar shows for as long as state.busy is true, whatever
                    // the route.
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
                // Shown whenever offlineView is true, above every route, signed in or out.
                if (offlineView) OfflineBanner("ઓફલાઇન છો. ઉપલબ્ધ સાચવેલ માહિતી જ બતાવાઈ રહી છે.")
                // Each route keeps its saved state while it stays on the stack.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // screen is passed twice: once as the key that rebuilds the composition for
                    // each route, and once as the holder key for that route's saved values. The
                    // padding is zero because the Column above already applied the Scaffold's
                    // padding.
                    PortalRouteHost(
                        screen, screenState, screen, snapshot, model, updateModel, invitationToken,
                        onInvitationConsumed, onNavigate, routeBack, context, editingProfile, offlineView,
                        checkinState, loggingOut, online, portalState, staffAccess, PaddingValues(0.dp),
                    )
                }
            }
        }
    }
}

// Switches between the light and dark theme. The choice is kept in the "school-appearance"
// preferences, which ShardulTheme observes, so it applies at once and after a restart.
@Composable
private fun ThemeToggle() {
    val context = LocalContext.current
    val dark = LocalSchoolDark.current
    // Writes the opposite of the current theme: while dark, LIGHT is stored. apply() saves in the
    // background and returns at once.
    IconButton(onClick = { themePreference(context).edit().putString("theme", if (dark) "LIGHT" else "DARK").apply() }) {
        Icon(
            if (dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
            if (dark) "લાઇટ થીમ" else "ડાર્ક થીમ",
        )
    }
}

// Notices with readAt still blank.
fun unreadNotices(snapshot: JSONObject): List<JSONObject> =
    snapshot.optJSONObject("notices")?.rows("data").orEmpty().filter { it.text("readAt").isBlank() }

// Bell that opens the notices, badged with the unread count while there is one.
@Composable
private fun NoticeBell(unread: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
            Icon(Icons.Outlined.Notifications, if (unread > 0) "સૂચનાઓ · $unread નવી" else "સૂચનાઓ")
        }
    }
}

// The family photo at the given size; the circle also cuts the placeholder tile to it.
@Composable
private fun HeroPhoto(person: JSONObject, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        FamilyAvatar(person, size)
    }
}

/**
 * A null content description makes the emblem decorative, so screen readers skip it.
 */
@Composable
fun SchoolEmblem(size: Dp) {
    Image(painterResource(R.drawable.school_emblem), null, Modifier.size(size))
}

// Strip under the top bar while the shown data is the saved copy.
@Composable
private fun OfflineBanner(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.CloudOff, null, Modifier.size(18.dp))
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Every stack helper reads through this, so each read sees the value written by an earlier
 * setRoutes.
 */
private fun routesOf(state: MutableState<List<String>>): List<String> = state.value

/**
 * Pushes a route, or pops back to it if it is already on the stack. A route equal to the top
 * changes nothing. Example: [home, events, event/7] with "events" finds index 1, discards
 * event/7's state unless retainsFormDraft keeps it, and leaves [home, events]. The same stack with
 * "notices" becomes [home, events, event/7, notices].
 */
private fun navigateTo(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
    route: String,
) {
    if (route != routesOf(state).last()) {
        val previousIndex = routesOf(state).indexOf(route)
        if (previousIndex >= 0) {
            routesOf(state).drop(previousIndex + 1)
                .filterNot(::retainsFormDraft)
                .forEach(holder::removeState)
            setRoutes(state, routesOf(state).take(previousIndex + 1))
        } else {
            setRoutes(state, routesOf(state) + route)
        }
    }
}

/**
 * Stops at one entry, so home is never removed. The top's saved state is removed before the list
 * shrinks.
 */
private fun popRoute(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
) {
    if (routesOf(state).size > 1) {
        holder.removeState(routesOf(state).last())
        setRoutes(state, routesOf(state).dropLast(1))
    }
}

/**
 * resultAction is compared with "activate" to decide whether refresh runs. The stack then pops as
 * in popRoute, except that a route retainsFormDraft keeps holds on to its saved state for a later
 * visit.
 */
private fun popRouteKeepingDraft(
    resultAction: String,
    refresh: () -> Unit,
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
) {
    if (resultAction == "activate") refresh()
    if (routesOf(state).size > 1) {
        if (!retainsFormDraft(routesOf(state).last())) {
            holder.removeState(routesOf(state).last())
        }
        setRoutes(state, routesOf(state).dropLast(1))
    }
}

/**
 * A tab switch replaces the stack instead of pushing onto it. "home" gives [home]; any other
 * target gives [home, target]. Saved state of routes already in the new stack is kept, so
 * switching to events from [home, events, event/7] keeps the events screen's values.
 */
private fun switchTab(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
    target: String,
) {
    val next = if (target == "home") listOf("home") else listOf("home", target)
    routesOf(state)
        .filterNot { it in next || retainsFormDraft(it) }
        .forEach(holder::removeState)
    setRoutes(state, next)
}

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Adding an observer to a lifecycle that is already resumed delivers the missed events at once,
 * ON_RESUME included. So onForeground and the update check also run right away on the first
 * composition. 600_000 ms is ten minutes. The onDispose result is returned because
 * DisposableEffect takes it as the effect's last expression.
 */
private fun observeResume(
    lifecycleOwner: LifecycleOwner,
    viewModel: ParentViewModel,
    updates: UpdateViewModel,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                viewModel.onForeground(); updates.check(interval = 600_000L)
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return effectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun syncIdOf(state: MutableLongState): Long = state.longValue

/**
 * The flag is cleared first, so the dialog closes before logout runs.
 */
private fun confirmLogout(
    viewModel: ParentViewModel,
    logoutRequested: MutableState<Boolean>,
) {
    setFlag(logoutRequested, false)
    viewModel.logout()
}

/**
 * key forces a separate composition for each route, so plain remember values never carry from one
 * route into the next. SaveableStateProvider files rememberSaveable values under renderedRoute,
 * which is why removeState with a route name discards them. onNavigateBack is passed both as the
 * route-consumed callback and as routeBack.
 */
@Composable
private fun PortalRouteHost(
    targetInstanceKey: String,
    holder: SaveableStateHolder,
    renderedRoute: String,
    snapshot: JSONObject?,
    viewModel: ParentViewModel,
    updates: UpdateViewModel,
    invitationToken: String?,
    onInvitationConsumed: () -> Unit,
    navigate: (String) -> Unit,
    onNavigateBack: () -> Unit,
    context: Context,
    editingProfile: MutableState<Boolean>,
    offlineView: Boolean,
    checkin: State<CheckinState>,
    loggingOut: MutableState<Boolean>,
    online: State<Boolean>,
    portal: State<PortalState>,
    staffAccess: State<StaffAccess?>,
    initialPadding: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(initialPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        key(targetInstanceKey) {
            holder.SaveableStateProvider(renderedRoute) {
                NativePortalContent(
                    snapshot,
                    renderedRoute,
                    viewModel,
                    updates,
                    invitationToken,
                    onInvitationConsumed,
                    onNavigateBack,
                    navigate,
                    context,
                    editingProfile,
                    onNavigateBack,
                    holder,
                    offlineView,
                    checkin,
                    loggingOut,
                    online,
                    portal,
                    staffAccess,
                )
            }
        }
    }
}

// Global status message; offers a refresh when the shown data came from the cache.
@Composable
private fun portalMessageCard(
    parent: ParentViewModel,
    portal: State<PortalState>,
    cached: State<Boolean>,
) {
    // The refresh action needs both the portal state's cached flag and the cached argument to be
    // true. It is disabled while busy.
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
    model: ParentViewModel,
    onDone: () -> Unit,
    onClose: () -> Unit,
    token: String,
    password: String,
) {
    // In NativePortalContent, onDone is the invitation-consumed callback and onClose is routeBack.
    // So the callback clears the token before the activation route is popped.
    model.accountAccess(true, token, password) {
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
    event: JSONObject,
    model: ParentViewModel,
    portal: State<PortalState>,
    online: State<Boolean>,
) {
    // Reads the State values during composition, so a change in busy or online recomposes the
    // feedback.
    EventFeedback(
        event,
        portal.value.busy,
        online.value,
        model
    )
}

// Pops only if the given screen is still the top of the back stack.
private fun popIfOnTop(
    screen: String,
    pop: () -> Unit,
    stack: MutableState<List<String>>,
) {
    if (stack.value.last() == screen) {
        pop()
    }
}

private fun popEditProfileIfOnTop(
    pop: () -> Unit,
    stack: MutableState<List<String>>,
) {
    // Same check as popIfOnTop, fixed to the editProfile route.
    if (stack.value.last() == "editProfile") {
        pop()
    }
}

@Composable
private fun ColumnScope.schoolCardPhoto(
    guardian: JSONObject,
    model: ParentViewModel,
    portal: State<PortalState>,
    online: State<Boolean>,
) {
    // The error text goes to PhotoControl only when the message kind is ERROR; any other message
    // gives "". The guardian's id is the extra last argument that portalPhoto leaves out.
    PhotoControl(
        guardian,
        null,
        portal.value.busy,
        online.value,
        if (portal.value.kind == MessageKind.ERROR) portal.value.message else "",
        model,
        guardian.text("id")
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
    model: ParentViewModel,
    holder: SaveableStateHolder,
    stack: MutableState<List<String>>,
    current: String,
    password: String,
) {
    // When accountAccess calls back, the stack goes back to [home] and every route's saved state
    // is dropped.
    model.accountAccess(false, current, password) { resetToHome(holder, stack) }
}

// Drops the saved state of every screen on the back stack and returns to home.
private fun resetToHome(
    holder: SaveableStateHolder,
    stack: MutableState<List<String>>,
) {
    for (screen in stack.value) {
        holder.removeState(screen)
    }
    stack.value = listOf("home")
}

private fun checkInEvent(
    model: ParentViewModel,
    checkin: State<CheckinState>,
    memberIds: List<String>,
) {
    // The token is read from the State when the call runs, so the token from the latest lookup is
    // sent with the chosen member ids.
    model.eventCheckin(checkin.value.token, memberIds)
}

@Composable
private fun portalPhoto(
    profile: JSONObject,
    model: ParentViewModel,
    portal: State<PortalState>,
    online: State<Boolean>,
) {
    PhotoControl(
        profile,
        null,
        portal.value.busy,
        online.value,
        if (portal.value.kind == MessageKind.ERROR) portal.value.message else "",
        model
    )
}

/**
 * Sync chip. Online, it uses the surface colour with an outline; offline, a filled container with
 * no border. With onClick null the Surface is disabled and the retry text is left out.
 */
@Composable
fun SyncStatus(syncMillis: Long, online: Boolean, onClick: (() -> Unit)? = null) {
    val chipColor = if (online) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.secondaryContainer
    val textColor = if (online) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSecondaryContainer
    Surface(
        onClick = { onClick?.invoke() },
        enabled = onClick != null,
        shape = RoundedCornerShape(50),
        color = chipColor,
        contentColor = textColor,
        border = if (online) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)) else null,
    ) {
        // mergeDescendants makes the icon and the text a single accessibility node that is read
        // together.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (online) Icons.Outlined.Sync else Icons.Outlined.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            // Status, last sync time and, when a retry is possible, a highlighted
            // call to action, all on one line.
            val retryColor = MaterialTheme.colorScheme.primary
            Text(
                text = buildAnnotatedString {
                    append(if (online) "છેલ્લે સમન્વય · " else "ઑફલાઇન · સાચવેલી માહિતી · ")
                    // Zero means no known sync time. Callers pass optLong("savedAt"), which
                    // returns 0 for a missing key, so the fallback text shows instead of a
                    // formatted epoch date.
                    append(if (syncMillis > 0L) SchoolDates.format(syncMillis) else "સમન્વય સમય ઉપલબ્ધ નથી")
                    if (onClick != null) {
                        append("  ")
                        // pushStyle and pop bracket only the retry words, so the rest of the line
                        // keeps the default text colour.
                        pushStyle(SpanStyle(color = retryColor))
                        append("તાજું કરો")
                        pop()
                    }
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Bottom navigation on phones, navigation rail on wide screens.
 */
@Composable
fun PortalNavigation(screen: String, wide: Boolean, navigate: (String) -> Unit) {
    // destinations, areas and icons are parallel lists read by the same index. Reordering one
    // without the others mismatches labels, colours and icons. The "file" route also lights up the
    // family tab.
    val destinations = listOf(
        "home" to "હોમ",
        "events" to "કાર્યક્રમ",
        "reading" to "વાંચન",
        "family" to "પરિવાર",
    )
    val areas = listOf(SchoolArea.FAMILY, SchoolArea.EVENTS, SchoolArea.READING, SchoolArea.FAMILY)
    val icons = listOf(
        Icons.Outlined.Home,
        Icons.Outlined.Event,
        Icons.AutoMirrored.Outlined.MenuBook,
        Icons.Outlined.Groups,
    )
    if (wide) {
        NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = MaterialTheme.colorScheme.surface) {
            destinations.forEachIndexed { index, (route, label) ->
                val area = areas[index]
                val selected = screen == route || (route == "family" && screen == "file")
                NavigationRailItem(
                    selected = selected,
                    onClick = { navigate(route) },
                    icon = { Icon(icons[index], contentDescription = null) },
                    label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    colors = NavigationRailItemDefaults.colors(
                        indicatorColor = area.container,
                        selectedIconColor = area.onContainer,
                        selectedTextColor = area.color,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    } else {
        val density = LocalDensity.current
        // The bar gets taller at large font scales. Example: fontScale 1.3 keeps the 88 dp
        // minimum; 1.5 or more gives 148 dp.
        NavigationBar(
            modifier = Modifier.heightIn(min = if (density.fontScale >= 1.5f) 148.dp else 88.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            destinations.forEachIndexed { index, (route, label) ->
                val area = areas[index]
                val selected = screen == route || (route == "family" && screen == "file")
                // The item's own indicator is transparent. The Box background draws the pill
                // instead, so the Box padding sets the size of the highlight.
                NavigationBarItem(
                    selected = selected,
                    onClick = { navigate(route) },
                    icon = {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) area.container else Color.Transparent)
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                        ) { Icon(icons[index], contentDescription = null) }
                    },
                    // Keep labels on one line, bounded with an ellipsis.
                    label = {
                        Text(
                            label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = area.onContainer,
                        selectedTextColor = area.color,
                        indicatorColor = Color.Transparent,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.profileEditorFields(
    fieldList: List<Pair<String, String>>,
    fields: SnapshotStateMap<String, String>,
    isLoading: Boolean,
    online: Boolean,
    model: ParentViewModel,
    guardianId: String?,
    onDone: () -> Unit
) {
    // Each field writes straight into the shared map. profileSubmit sends the map, not the profile
    // JSON.
    for ((key, label) in fieldList) {
        OutlinedTextField(
            fields[key].orEmpty(),
            // Emails may be up to 254 characters; other fields are capped at 150.
            { fields[key] = it.take(if (key == "email") 254 else 150) },
            label = { Text(label) },
            leadingIcon = { Icon(profileFieldIcon(key), null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        )
    }
    Text("બ્લડ ગ્રૂપ")
    // The empty string is listed first and labelled as optional, so a chosen group can be cleared
    // again.
    val bloodGroups = listOf("", "UNKNOWN", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")
    // Plain remember, so an open menu is not restored after rotation.
    val menuOpen = remember { mutableStateOf(false) }
    Box(Modifier) {
        OutlinedButton(
            { menuOpen.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !isLoading,
        ) {
            Icon(Icons.Outlined.Bloodtype, null)
            Spacer(Modifier.width(8.dp))
            Text(bloodGroupChoiceLabel(fields["bloodGroup"] ?: ""))
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.ExpandMore, null)
        }
        DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
            for (bloodGroup in bloodGroups) {
                DropdownMenuItem(
                    { Text(bloodGroupChoiceLabel(bloodGroup)) },
                    {
                        fields["bloodGroup"] = bloodGroup
                        menuOpen.value = false
                    }
                )
            }
        }
    }
    // The save action hands the map to profileSubmit. onDone is passed on to submit rather than
    // called here.
    FormAction(
        "વિગતો સાચવો",
        Icons.Outlined.Save,
        isLoading,
        online,
        { profileSubmit(model, fields, guardianId, onDone) }
    )
    // Cancel calls onDone without sending anything.
    TextButton(onDone, enabled = !isLoading) { Text("રદ કરો") }
}

/**
 * Example: "" gives the optional-choice prompt, "UNKNOWN" gives its own label, and "B+" is shown
 * as it is.
 */
private fun bloodGroupChoiceLabel(value: String) =
    if (value.isEmpty()) "પસંદ કરો (વૈકલ્પિક)"
    else if (value == "UNKNOWN") "ખબર નથી"
    else value

private fun profileSubmit(model: ParentViewModel, fields: SnapshotStateMap<String, String>, guardianId: String?, done: () -> Unit) {
    // Every field is sent, changed or not, including an empty bloodGroup. guardianId is added only
    // when a guardian is being edited, so the same PATCH also serves the user's own profile.
    val data = JSONObject(fields.toMap())
    if (guardianId != null) data.put("guardianId", guardianId)
    model.submit("profile", "PATCH", data, done)
}

// Reloads the draft from the saved response and opens the form. Members are cleared before
// refilling so repeated calls never duplicate them. editing is set only after every field is filled.
private fun startFresh(
    response: JSONObject?,
    members: SnapshotStateList<String>,
    answerText: MutableState<String>,
    answer: MutableState<String>,
    revision: MutableState<String?>,
    editing: MutableState<Boolean>,
) {
    // With no response, or no "answers" key, this starts from an empty JSON object.
    answerText.value = response?.optString("answers", "{}") ?: "{}"
    // With no saved response, the answer starts as YES, the same default EventDetails uses.
    answer.value = response?.let { text(it, "answer") } ?: "YES"; members.clear()
    response?.optJSONArray("members")?.let { values -> for (index in 0 until values.length()) members.add(values.getString(index)) }
    revision.value = draftRevision(response)
    editing.value = true
}

// Body of the event details card: date and time, place, reply deadline, the event's image and the
// expandable description.
@Composable
private fun eventCardContent(
    event: JSONObject,
    descriptionExpanded: MutableState<Boolean>,
    online: Boolean,
    loadAttachment: (suspend (String) -> ByteArray?)?,
    scope: ColumnScope,
) {
    // Delegating to the MutableState that is passed in keeps the expanded flag in the caller's
    // saveable state, not in a local one.
    var expandDescription by descriptionExpanded
    with(scope) {
        SchoolInfoRow(Icons.Outlined.CalendarMonth, "\u0aa4\u0abe\u0ab0\u0ac0\u0a96 \u0a85\u0aa8\u0ac7 \u0ab8\u0aae\u0aaf", SchoolDates.dateTime(text(event, "startsAt")), SchoolArea.EVENTS)
        EventPlace(text(event, "location"))
        // The deadline row appears only when rsvpDeadline has text.
        if (text(event, "rsvpDeadline").isNotBlank()) SchoolInfoRow(Icons.Outlined.Timer, "\u0a9c\u0ab5\u0abe\u0aac\u0aa8\u0ac0 \u0a9b\u0ac7\u0ab2\u0acd\u0ab2\u0ac0 \u0aa4\u0abe\u0ab0\u0ac0\u0a96", SchoolDates.dateTime(text(event, "rsvpDeadline")), SchoolArea.EVENTS)
        // A missing image may arrive as a blank value or the literal "null".
        val imageId = event.optString("imageId").takeUnless { it.isBlank() || it == "null" }
        imageId?.let { QuestionImage(it, "\u0a95\u0abe\u0ab0\u0acd\u0aaf\u0a95\u0acd\u0ab0\u0aae\u0aa8\u0ac1\u0a82 \u0a9a\u0abf\u0aa4\u0acd\u0ab0", online, loadAttachment, 520.dp) }
        val about = text(event, "description")
        if (about.isNotBlank()) {
            // The description is collapsed to three lines with an ellipsis; the button switches it
            // to unlimited lines and back.
            Text(about, overflow = TextOverflow.Ellipsis, maxLines = if (expandDescription) Int.MAX_VALUE else 3, style = MaterialTheme.typography.bodyLarge)
            TextButton(onClick = { expandDescription = !expandDescription }) {
                Text(if (expandDescription) "\u0ab5\u0abf\u0a97\u0aa4\u0acb \u0ab8\u0a82\u0a95\u0ac7\u0ab2\u0acb" else "\u0a95\u0abe\u0ab0\u0acd\u0aaf\u0a95\u0acd\u0ab0\u0aae\u0aa8\u0ac0 \u0ab8\u0a82\u0aaa\u0ac2\u0ab0\u0acd\u0aa3 \u0ab5\u0abf\u0a97\u0aa4\u0acb")
            }
        }
    }
}

private fun answersOf(state: MutableState<String>): String = state.value

private fun answerOf(state: MutableState<String>): String = state.value

private fun revisionOf(state: MutableState<String?>): String? = state.value

private fun submitEventAnswer(submitting: Boolean, questions: String?, focusManager: FocusManager, event: JSONObject, members: SnapshotStateList<String>, onSubmit: (JSONObject) -> Unit, answer: MutableState<String>, answers: MutableState<String>, revision: MutableState<String?>) {
    // Nothing is sent while a submission is running or before the questions are loaded. A NO skips
    // question validation; any other answer must pass eventAnswersValid.
    if (!submitting && questions != null && (answerOf(answer) == "NO" || eventAnswersValid(questions, answersOf(answers)))) {
        // Focus is cleared first, so an open keyboard closes as the request goes out.
        focusManager.clearFocus()
        // A NO sends empty answers and members, whatever the draft holds. Example: answer NO with
        // members [G:1] still sends members [].
        onSubmit(
                JSONObject()
                    .put("activityId", event.text("id"))
                    .put("answer", answerOf(answer))
                    .put("answers", if (answerOf(answer) == "NO") JSONObject() else JSONObject(answersOf(answers)))
                    .put("members", JSONArray(if (answerOf(answer) == "NO") emptyList<String>() else members.toList()))
                    .withDraftRevision(revisionOf(revision))
        )
    }
}

fun answeredBy(response: JSONObject): String {
    // A missing filledBy, or one without a self flag, counts as the user's own answer, because
    // optBoolean defaults to true here.
    val by = response.optJSONObject("filledBy")
    if (by == null) {
        return "તમે"
    }
    if (by.optBoolean("self", true)) {
        return "તમે"
    }
    val name = by.text("name")
    // A blank name is attributed to the school instead of to a named family member.
    if (name.isBlank()) {
        return "શાળા"
    }
    // Any role other than MOTHER, including a blank one, gets the same word the login form uses
    // for FATHER.
    val role = if (by.text("role") == "MOTHER") "માતા" else "પિતા"
    return "$name ($role)"
}

fun answerLabel(answer: String): String {
    if (answer == "YES") {
        return "હા"
    }
    if (answer == "NO") {
        return "ના"
    }
    if (answer == "MAYBE") {
        return "કદાચ"
    }
    // Any other value, including "", comes back unchanged.
    return answer
}

@Composable
fun FamilyAnswer(response: JSONObject, family: JSONObject) {
    // True only when filledBy.self is explicitly false. A missing filledBy or a missing flag gives
    // false.
    val other = response.optJSONObject("filledBy")?.optBoolean("self", true) == false
    val people = family.rows("guardians") + family.rows("children")
    val members = response.optJSONArray("members") ?: JSONArray()
    // Member entries carry a two-character prefix before the person id.
    val names = (0..<members.length()).mapNotNull { index ->
        people.firstOrNull { it.text("id") == members.getString(index).drop(2) }?.displayName()
    }
    // An answer from another member uses the events colours; the user's own answer uses the food
    // colours.
    val area = if (other) SchoolArea.EVENTS else SchoolArea.FOOD
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("family-answer"),
        shape = RoundedCornerShape(20.dp),
        color = container(area),
        contentColor = ink(area)
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(26.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "${answeredBy(response)} જવાબ આપ્યો છે: ${answerLabel(response.text("answer"))}",
                    style = MaterialTheme.typography.titleSmall
                )
                if (response.text("updatedAt").isNotBlank()) {
                    Text(SchoolDates.dateTime(response.text("updatedAt")), style = MaterialTheme.typography.bodySmall)
                }
                if (names.isNotEmpty()) {
                    Text("આવનાર: ${names.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                }
                if (other) {
                    Text(
                        "પરિવારનો જવાબ નોંધાઈ ગયો છે — ફરી ભરવાની જરૂર નથી.",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/*
 * Reading section: the current month's commitment and last month's report,
 * an edit button while the reading window is open, and the summary and history.
 */
@Composable
private fun Reading(
    root: JSONObject,
    busy: Boolean,
    online: Boolean,
    model: ParentViewModel,
) {
    // A missing window becomes an empty object. month is then "", and only a commitment whose
    // month is also blank can match.
    val window = root.optJSONObject("window") ?: JSONObject()
    val month = text(window, "month")
    val commitment = rows(root, "commitments").firstOrNull { text(it, "month") == month }
    val previousReport = previousReadingReport(root)
    // The keys reset the draft when the month or the saved commitment's updatedAt changes.
    // Example: after a save returns a new updatedAt, the fields reload from the server copy; until
    // then, edits survive rotation.
    val books = rememberSaveable(month, commitment?.let { text(it, "updatedAt") }) {
        mutableStateOf(commitment?.let { text(it, "books") }.orEmpty())
    }
    val pages = rememberSaveable(month, commitment?.let { text(it, "updatedAt") }) {
        mutableStateOf(commitment?.let { text(it, "targetPages") }.orEmpty())
    }
    // Keyed on the previous report's updatedAt instead, so the report fields reload independently
    // of the commitment fields.
    val pagesReadInput = rememberSaveable(
        month,
        previousReport?.let { text(it, "updatedAt") },
    ) {
        mutableStateOf(previousReport?.let { text(it, "pagesRead") }.orEmpty())
    }
    val readingCompletion = rememberSaveable(
        month,
        previousReport?.let { text(it, "updatedAt") },
    ) {
        // A blank or missing completion defaults to FIRST_TIME, the first chip.
        mutableStateOf(previousReport?.let { text(it, "completion") }?.takeIf(String::isNotBlank) ?: "FIRST_TIME")
    }
    PageIntro(
        SchoolArea.READING,
        "વાંચનનો સમય",
        "વાંચે અભિભાવક, વિકસે બાળક",
    )
    CurrentReadingMonth(root)
    // readingWindowOpen gets the window and the clock time of this composition.
    val windowOpen = readingWindowOpen(window, System.currentTimeMillis())
    // Editing is only offered while the month's reading window is open.
    val editCommitment = rememberSaveable(month) { mutableStateOf(false) }
    if (windowOpen && !editCommitment.value) {
        Button(
            onClick = { editCommitment.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SchoolArea.READING.ink(),
                contentColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                if (commitment == null) {
                    "સંકલ્પ અને ગયા મહિનાનો અહેવાલ નોંધાવો"
                } else {
                    "સંકલ્પ / ગયા મહિનાનો અહેવાલ સુધારો"
                },
            )
        }
    }
    // Both conditions are checked, so the form also disappears if the window is closed while
    // editCommitment is still true.
    if (editCommitment.value && windowOpen) {
        SchoolCard {
            // Saving hides the form.
            ReadingCommitmentForm(
                busy = busy,
                bookName = books,
                targetPages = pages,
                lastMonthPages = pagesReadInput,
                online = online,
                viewModel = model,
                readingChoice = readingCompletion,
                entry = commitment,
                showForm = editCommitment,
            )
        }
    }
    if (!windowOpen) {
        Text(
            "સુધારા માટે શાળાનો સંપર્ક કરો.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    ReadingSummary(root)
    ReadingHistory(root)
}

/*
 * Content of the reading card: this month's pledge (book name and target pages),
 * last month's report (pages read), a choice row and the save action.
 */
@Composable
private fun ColumnScope.ReadingCommitmentForm(
    busy: Boolean,
    bookName: MutableState<String>,
    targetPages: MutableState<String>,
    lastMonthPages: MutableState<String>,
    online: Boolean,
    viewModel: ParentViewModel,
    readingChoice: MutableState<String>,
    entry: JSONObject?,
    showForm: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "આ મહિનાનો સંકલ્પ નોંધાવો",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // Closing only hides the form. The typed values stay in the caller's saveable state for
        // the month.
        IconButton(
            { showForm.value = false },
            content = ComposableSingletonsMainActivity.closeFormIcon,
        )
    }
    // Book names are cut to 1000 characters as they are typed.
    OutlinedTextField(
        bookName.value,
        { bookName.value = it.take(1000) },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = ComposableSingletonsMainActivity.monthBookLabel,
        leadingIcon = ComposableSingletonsMainActivity.bookIcon,
        shape = RoundedCornerShape(14.dp)
    )
    // Non-digits are removed as they are typed. Example: "12a3" becomes "123".
    OutlinedTextField(
        targetPages.value,
        { targetPages.value = it.filter { ch -> ch.isDigit() } },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = ComposableSingletonsMainActivity.targetPagesLabel,
        leadingIcon = ComposableSingletonsMainActivity.targetPagesIcon,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(14.dp)
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text("ગયા મહિનાનો અહેવાલ", style = MaterialTheme.typography.titleSmall)
    // Same digit filter as the target. An empty field counts as missing, not as zero, in the
    // canSave check below.
    OutlinedTextField(
        lastMonthPages.value,
        { lastMonthPages.value = it.filter { ch -> ch.isDigit() } },
        Modifier.fillMaxWidth(),
        !busy,
        false,
        label = ComposableSingletonsMainActivity.lastMonthPagesLabel,
        leadingIcon = ComposableSingletonsMainActivity.lastMonthPagesIcon,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(14.dp)
    )
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ReadingOptionChips(busy, readingChoice.value) { readingChoice.value = it }
    }
    // Book name is required; target must be 1..100000 pages and last month's count 0..100000.
    val canSave = bookName.value.isNotBlank() &&
        (targetPages.value.toIntOrNull() ?: 0) in 1..100000 &&
        (lastMonthPages.value.toIntOrNull() ?: -1) in 0..100000

    // Example: a blank target reads as 0 and fails. A blank last-month count reads as -1 and
    // fails, while "0" passes. A number too large for Int also parses to null and falls back to
    // the same defaults.
    FormAction(
        "સંકલ્પ સાચવો",
        Icons.AutoMirrored.Outlined.MenuBook,
        busy,
        online,
        {
            // The form hides as soon as the request is handed over; submitReading passes no
            // completion callback.
            submitReading(viewModel, entry, bookName.value, targetPages.value, lastMonthPages.value, readingChoice.value)
            showForm.value = false
        },
        canSave,
        "પુસ્તકનું નામ અને 1–100000 વચ્ચે પાનાંનો સંકલ્પ ઉમેરો."
    )
}

// Single-choice chips for the reading completion level; each chip is announced as a radio button.
@Composable
private fun FlowRowScope.ReadingOptionChips(busy: Boolean, value: String, onSelect: (String) -> Unit) {
    // The keys are the values sent as completion; the labels are only shown.
    listOf(
        "FIRST_TIME" to "પહેલો સંકલ્પ",
        "NONE" to "વાંચન બાકી",
        "SOME" to "થોડું વાંચ્યું",
        "MOST" to "મોટાભાગે પૂર્ણ",
        "COMPLETE" to "સંપૂર્ણ"
    ).forEach { (key, label) ->
        FilterChip(
            selected = value == key,
            onClick = { onSelect(key) },
            enabled = !busy,
            label = { Text(label) },
            modifier = Modifier.heightIn(min = 44.dp).semantics { role = Role.RadioButton },
            leadingIcon = if (value == key) {
                ComposableSingletonsMainActivity.selectedCheckIcon
            } else null,
            shape = RoundedCornerShape(50),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = container(SchoolArea.READING),
                selectedLabelColor = ink(SchoolArea.READING),
                selectedLeadingIconColor = ink(SchoolArea.READING)
            )
        )
    }
}

// Non-numeric page counts are sent as 0; the saved "updatedAt" is echoed back for conflict detection.
private fun submitReading(
    model: ParentViewModel,
    saved: JSONObject?,
    books: String,
    targetPages: String,
    pagesRead: String,
    completion: String
) {
    // With no saved entry, updatedAt is sent as JSON null, so the key is present either way.
    // Example: an empty pagesRead is sent as 0.
    model.submit("reading", "POST", JSONObject()
        .put("books", books)
        .put("targetPages", targetPages.toIntOrNull() ?: 0)
        .put("pagesRead", pagesRead.toIntOrNull() ?: 0)
        .put("completion", completion)
        .put("updatedAt", saved?.opt("updatedAt") ?: JSONObject.NULL)
    )
}

private fun nativePortalPortalState(state: State<PortalState>): PortalState = state.value

private fun nativePortalStaffAccess(state: State<StaffAccess?>): StaffAccess? = state.value

private fun nativePortalCheckinState(state: State<CheckinState>): CheckinState = state.value

private fun nativePortalFlag(state: State<Boolean>): Boolean = state.value

/**
 * Assigns a new list instead of mutating the old one, so the state sees a changed value and
 * recomposes.
 */
private fun setRoutes(state: MutableState<List<String>>, names: List<String>) {
    state.value = names
}

private fun nativePortalSyncId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun loginField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsId(state: State<Long>): Long = state.value

private fun eventDetailsField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun eventDetailsField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readingField4(state: MutableState<String>, value: String) {
    state.value = value
}

// Scrollable portal body: sync status, feedback banner and the screen for the current route.
@Composable
private fun NativePortalContent(
    json: JSONObject?,
    route: String,
    model: ParentViewModel,
    updateModel: UpdateViewModel,
    initialToken: String?,
    onCredentialTokenUsed: () -> Unit,
    onRouteConsumed: () -> Unit,
    onNavigate: (String) -> Unit,
    context: Context,
    editingProfile: MutableState<Boolean>,
    routeBack: () -> Unit,
    saveableStateHolder: SaveableStateHolder,
    offlineView: Boolean,
    eventCheckin: State<CheckinState>,
    loggingOut: MutableState<Boolean>,
    online: State<Boolean>,
    ui: State<PortalState>,
    staffAccess: State<StaffAccess?>
) {
    // Width is capped at 760 dp, and imePadding lifts the content above the keyboard.
    // rememberScrollState is saveable, so inside the route's SaveableStateProvider each route
    // keeps its scroll position for as long as its state is kept.
    Column(
        Modifier
            .widthIn(max = 760.dp)
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(2.dp))
        // Hidden on profile, settings and food, and whenever signed out.
        if (json != null && route !in listOf("profile", "settings", "food")) {
            // The refresh action is offered only when not busy and online is true. Otherwise null
            // is passed.
            SyncStatus(
                json.optLong("savedAt"),
                online.value,
                if (!ui.value.busy && online.value) remember(model) { { model.refresh() } } else null
            )
        }
        // Errors always show. Other non-success messages show only while online is true. Success
        // messages never reach this banner.
        if (globalMessage(ui.value).isNotBlank() && ui.value.kind != MessageKind.SUCCESS &&
            (online.value || ui.value.kind == MessageKind.ERROR)
        ) {
            // A polite live region, so screen readers announce a changed message without
            // interrupting.
            Surface(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                shape = RoundedCornerShape(12.dp),
                color = if (ui.value.kind == MessageKind.ERROR) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(globalMessage(ui.value), Modifier.padding(14.dp))
            }
        }

        when {
            // Checked before the signed-in test, so the update screen works both signed in and
            // signed out.
            route == "updates" -> UpdateScreen(updateModel)
            // Activation and WhatsApp sign-in apply only when there is no snapshot.
            json == null && route == "activate" -> AccountAccessScreen(
                hasInvitation = true,
                isBusy = ui.value.busy,
                online = online.value,
                initialInvitation = initialToken.orEmpty(),
                submit = remember(model, onCredentialTokenUsed, onRouteConsumed) {
                    { first, second -> unlockAccount(model, onCredentialTokenUsed, onRouteConsumed, first, second) }
                }
            )
            json == null && route == "whatsapp" -> WhatsappAccessScreen(
                loading = ui.value.busy,
                enabled = online.value,
                login = remember(model) { LoginWhatsappRef(model) }
            )
            // Any other route while signed out shows the sign-in page.
            json == null -> {
                LoginHero()
                WhatsappAccessScreen(
                    loading = ui.value.busy,
                    enabled = online.value,
                    login = remember(model) { LoginWhatsappRefB(model) }
                )
                // The management entry is enabled only when not busy and online is true.
                ManagementLoginEntry(
                    enabled = !ui.value.busy && online.value,
                    onOpen = remember(context) { { StaffWorkspaceActivity.openManagement(context) } }
                )
                // An invitation or reset link opens the activation screen.
                TextButton(
                    remember(onNavigate) { { openActivate(onNavigate) } },
                    content = ComposableSingletonsMainActivity.forgotPasswordButtonContent,
                )
                // Opens the update screen before sign-in.
                TextButton(remember(onNavigate) { { onNavigate("updates") } }) {
                    // The version label doubles as the entry to the update screen.
                    Text("વર્ઝન ${BuildConfig.VERSION_NAME}")
                }
            }
            else -> {
                val profileWrapper = json.optJSONObject("profile")
                val profile = profileWrapper?.optJSONObject("profile") ?: JSONObject()
                when {
                    // Example: event/7 finds the activity whose id is 7 in activities.data. A
                    // missing activities object or no match shows the unavailable message.
                    route.startsWith("event/") -> {
                        val activitiesData = json.optJSONObject("activities")
                        val events = activitiesData?.let { rows(it, "data") }
                        val selectedEvent = if (activitiesData == null || events == null) null
                        else events.firstOrNull { text(it, "id") == route.removePrefix("event/") }
                        if (selectedEvent == null) QuietEmpty(Icons.Outlined.EventBusy, "આ કાર્યક્રમ ઉપલબ્ધ નથી")
                        else {
                            val activities = json.optJSONObject("activities") ?: JSONObject()
                            EventDetails(
                                event = selectedEvent,
                                activities = activities,
                                busy = ui.value.busy,
                                online = online.value,
                                note = eventMessage(ui.value, text(selectedEvent, "id")),
                                loadAttachment = remember(model) { model::questionImage },
                                reload = remember(model) { { model.refresh() } },
                                submit = remember<(JSONObject, () -> Unit) -> Unit>(model) { { body, done -> model.submit("activities", "POST", body, done) } }
                            ) {
                                portalEventFeedback(
                                    event = selectedEvent,
                                    model = model,
                                    portal = ui,
                                    online = online
                                )
                            }
                        }
                    }
                    route.startsWith("editChild/") -> {
                        val child = rows(json.getJSONObject("profile"), "children")
                            .firstOrNull { text(it, "id") == route.removePrefix("editChild/") }
                        // If no child has the id from the route, nothing is rendered. A kept draft
                        // belongs to the child's saved revision, so a newer one starts fresh.
                        if (child != null) key(text(child, "updatedAt")) {
                            ChildEditor(
                                child = child,
                                isBusy = ui.value.busy,
                                online = online.value,
                                error = if (ui.value.kind == MessageKind.ERROR) ui.value.message else "",
                                close = remember(editingProfile, route, routeBack) {
                                    {
                                        editingProfile.value = false
                                        if (route.startsWith("editChild/")) routeBack()
                                    }
                                },
                                vm = model
                            )
                        }
                    }
                    // onDone clears the editing flag and pops through routeBack, which keeps the
                    // draft if retainsFormDraft says so.
                    route == "editProfile" -> ProfileEditor(
                        profile = profile,
                        saving = ui.value.busy,
                        online = online.value,
                        onDone = remember(editingProfile, routeBack) {
                            {
                                editingProfile.value = false
                                routeBack()
                            }
                        },
                        model = model
                    )
                    route.startsWith("editGuardian/") -> {
                        // Guardians come from activities.family, the same source EventDetails
                        // uses, not from the profile.
                        val activitiesData = json.optJSONObject("activities")
                        val family = activitiesData?.optJSONObject("family")
                        val guardians = family?.let { rows(it, "guardians") }
                        val guardian = if (activitiesData == null || family == null || guardians == null) null
                        else guardians.firstOrNull { text(it, "id") == route.removePrefix("editGuardian/") }
                        if (guardian != null) {
                            val isMother = text(guardian, "role") == "MOTHER"
                            val roleName = if (isMother) "માતા" else "પિતા"
                            // Copy of the guardian with the account fields laid over it; null values become "".
                            val accountOnly = JSONObject(guardian.toString())
                            guardian.optJSONObject("account")?.let { account ->
                                account.keys().forEach { key ->
                                    accountOnly.put(key, if (account.isNull(key)) "" else account.get(key))
                                }
                            }
                            // Read-only summary of the guardian above the editable form.
                            SchoolSection("${roleName}ની વિગતો", displayName(guardian))
                            SchoolCard {
                                schoolCardPhoto(guardian, model, ui, online)
                            }
                            // accountOnly is passed as the profile, so the editor's fields start
                            // from the account values where they exist and from the guardian's
                            // otherwise.
                            ProfileEditor(
                                profile = accountOnly,
                                saving = ui.value.busy,
                                online = online.value,
                                onDone = remember(route, routeBack, editingProfile) {
                                    {
                                        editingProfile.value = false
                                        if (route == "editGuardian/${route.removePrefix("editGuardian/")}") routeBack()
                                    }
                                },
                                model = model,
                                guardianId = text(guardian, "id")
                            )
                        }
                    }
                    route == "updates" -> UpdateScreen(updateModel)
                    // On callback, the profile editing flag is cleared and the settings route's
                    // saved state is discarded, so settings is rebuilt fresh the next time it
                    // opens.
                    route == "password" -> AccountAccessScreen(
                        hasInvitation = false,
                        isBusy = ui.value.busy,
                        online = online.value,
                        submit = remember(model, editingProfile, saveableStateHolder) {
                            { first, second ->
                                model.accountAccess(false, first, second) {
                                    editingProfile.value = false
                                    saveableStateHolder.removeState("settings")
                                }
                            }
                        }
                    )
                    route == "contacts" -> ContactsScreen(
                        busy = ui.value.busy,
                        online = online.value,
                        export = remember(model) { ExportContactsRef(model) },
                        load = remember(model) { model::directory }
                    )
                    route == "eligibility" -> EligibilityScreen(json, offlineView)
                    route == "notifications" -> NotificationsScreen(model, ui.value.busy)
                    // lookup and confirm both go through eventCheckin: lookup with an id alone,
                    // confirm with the latest token and the member ids.
                    route == "checkin" -> EventCheckinScreen(
                        state = eventCheckin.value,
                        online = online.value,
                        lookup = remember(model) { { id -> model.eventCheckin(id) } },
                        confirm = remember(model, eventCheckin) {
                            { ids -> checkInEvent(model, eventCheckin, ids) }
                        },
                        reset = remember(model) { model::clearCheckin }
                    )
                    route == "home" -> {
                        val update = updateModel.state.release
                        // The update row appears only when a release is known and its build number
                        // is greater than the installed one.
                        if (update != null && update.build > BuildConfig.VERSION_CODE) {
                            // Example: release build 42 with VERSION_CODE 40 shows the row; equal
                            // numbers do not.
                            ActionRow(
                                SchoolArea.FAMILY,
                                "એપ અપડેટ ઉપલબ્ધ છે",
                                "નવી આવૃત્તિ ડાઉનલોડ કરો",
                                onClick = remember(onNavigate) { { onNavigate("updates") } }
                            )
                        }
                        NotificationNudgeHost(
                            model = model,
                            busy = ui.value.busy,
                            notificationRoute = true
                        )
                        ParentHome(json, offlineView, onNavigate, remember(onNavigate) { { event -> onNavigate("event/$event") } })
                    }
                    // readIdle is true only when no notice is being marked and nothing else is
                    // busy.
                    route == "notices" -> NoticesScreen(
                        json = json,
                        offlineView = offlineView,
                        onRead = remember(model) { MarkNoticesReadRef(model) },
                        online = online.value,
                        onRetryRead = remember(model) { model::clearNoticeError },
                        markingId = ui.value.noticeReadId,
                        failedId = ui.value.noticeErrorId,
                        failedMessage = ui.value.noticeError,
                        readIdle = ui.value.noticeReadId == null && !ui.value.busy
                    )
                    // Refresh here calls onForeground, the same call the resume observer makes.
                    route == "food" -> FoodScreen(
                        json = json,
                        offlineView = offlineView,
                        busy = ui.value.busy,
                        online = online.value,
                        onRefresh = remember(model) { model::onForeground }
                    )
                    route == "events" -> EventsScreen(json, offlineView, remember(onNavigate) { { id -> onNavigate("event/$id") } })
                    // A missing reading object becomes an empty one, so Reading renders with blank
                    // month data.
                    route == "reading" -> Reading(json.optJSONObject("reading") ?: JSONObject(), ui.value.busy, online.value, model)
                    route == "family" -> FamilyScreen(
                        json = json,
                        offlineView = offlineView,
                        onEditChild = remember(onNavigate) { { id -> onNavigate("editChild/$id") } },
                        onManageContacts = remember(onNavigate) { { onNavigate("contacts") } },
                        onEditGuardian = remember(onNavigate) { { id -> onNavigate("editGuardian/$id") } },
                        staffAccess = staffAccess.value,
                        onOpenStaff = remember(context) { { StaffWorkspaceActivity.openParent(context) } },
                        onOpenProfile = remember(onNavigate) { { onNavigate("profile") } }
                    )
                    // Log out opens the portal's confirmation.
                    route == "settings" -> SettingsScreen(
                        busy = ui.value.busy,
                        onNavigate = onNavigate,
                        staffAccess = staffAccess.value,
                        onOpenStaff = remember(context) { { StaffWorkspaceActivity.openParent(context) } },
                        onOpenManagement = remember(context) { { StaffWorkspaceActivity.openManagement(context) } },
                        onLogout = remember(loggingOut) { { loggingOut.value = true } }
                    )
                    // As in settings, log out opens the confirmation.
                    route == "profile" -> ProfileScreen(
                        profile = profile,
                        busy = ui.value.busy,
                        onEditProfile = remember(onNavigate) { { onNavigate("editProfile") } },
                        editorContent = { portalPhoto(profile, model, ui, online) },
                        onNavigate = onNavigate,
                        onLogout = remember(loggingOut) { { loggingOut.value = true } }
                    )
                    }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun ColumnScope.navigationRailItems(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    icons: List<ImageVector>,
    areas: List<SchoolArea>,
) {
    // Items, icons and areas are indexed together, so icons and areas need at least as many
    // entries as items.
    Spacer(Modifier.height(20.dp))
    items.forEachIndexed { index, item ->
        val (key, label) = item
        NavigationRailItem(
            selected = selected == key,
            onClick = { onSelect(key) },
            icon = { Icon(icons[index], contentDescription = null) },
            label = { Text(label) },
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = areas[index].ink(),
                indicatorColor = areas[index].container(),
            ),
        )
    }
}

@Composable
private fun RowScope.navigationBarItems(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    icons: List<ImageVector>,
    areas: List<SchoolArea>,
) {
    items.forEachIndexed { index, item ->
        val (key, label) = item
        // A fontScale of 1.5 or more switches the label to the smaller style; 1.3 keeps
        // labelMedium. Labels are capped at 76 dp wide.
        NavigationBarItem(
            selected = selected == key,
            onClick = { onSelect(key) },
            icon = { Icon(icons[index], contentDescription = null) },
            label = {
                // Smaller label style when the system font scale is large
                Text(
                    label,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 76.dp),
                    style = if (LocalDensity.current.fontScale >= 1.5f) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = areas[index].ink(),
                selectedTextColor = areas[index].ink(),
                indicatorColor = areas[index].container(),
            ),
        )
    }
}

/**
 * name, nameGuj and any unlisted key share the person icon.
 */
private fun profileFieldIcon(key: String): ImageVector = when (key) {
    "email" -> Icons.Outlined.MailOutline
    "education" -> Icons.Outlined.School
    "occupation" -> Icons.Outlined.WorkOutline
    "workplace" -> Icons.Outlined.Business
    else -> Icons.Outlined.PersonOutline
}

@Composable
fun LoginHero() {
    Surface(
        shape = RoundedCornerShape(28.dp),
        color = HeroPlum,
        contentColor = Color.White,
    ) { ComposableSingletonsMainActivity.loginHeroContent() }
}

// Opens the school's management sign-in with a user name and password.
@Composable
private fun ManagementLoginEntry(enabled: Boolean, onOpen: () -> Unit) {
    OutlinedButton(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled,
        content = ComposableSingletonsSchoolScreens.passwordLoginLabel,
    )
}

@Composable
fun Login(enabled: Boolean, loading: Boolean, submit: (String, String, String) -> Unit) {
    // name and role survive rotation through rememberSaveable; the role starts as FATHER.
    val name = rememberSaveable { mutableStateOf("") }; val phone = remember { mutableStateOf("") }; val role = rememberSaveable { mutableStateOf("FATHER") }
    SchoolSection("પાસવર્ડથી પ્રવેશ", "તમારા નોંધાયેલા મોબાઇલથી જોડાઓ")
    SchoolCard { loginFormContent(loading, role, phone, enabled, submit, name, this) }
    QuietEmpty(Icons.Outlined.VerifiedUser, "શાળામાં નોંધાયેલા અભિભાવકો માટે", "પહેલી વાર પ્રવેશ અથવા પાસવર્ડ મદદ માટે શાળાનો સંપર્ક કરો.")
}

private val MutableState<String>.phoneValue get() = value
private val MutableState<String>.nameValue get() = value
private val MutableState<String>.roleValue get() = value

// The login card's fields and submit handling, and the profile editor with its saved state.

/** Content of the login card: parent role, phone number, password and the submit action. */
@Composable
private fun loginFormContent(
    loading: Boolean,
    parentType: MutableState<String>,
    phone: MutableState<String>,
    status: Boolean,
    onLogin: (String, String, String) -> Unit,
    password: MutableState<String>,
    cardScope: ColumnScope,
) {
    // The first value of each pair is sent as the role; the second is the label shown.
    val parentRoles = listOf("FATHER" to "પિતા", "MOTHER" to "માતા")
    ChoiceSegments(
        parentRoles,
        parentType.value,
        !loading,
        { parentType.value = it }
    )
    // Phone input is cut to 14 characters.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { phone.value = it.take(14) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
        label = ComposableSingletonsMainActivity.registeredMobileLabel,
        leadingIcon = ComposableSingletonsMainActivity.phoneIcon,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
        label = ComposableSingletonsMainActivity.passwordLabel,
        leadingIcon = ComposableSingletonsMainActivity.passwordIcon,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    val login = Icons.Outlined.Login
    FormAction(
        "પ્રવેશ કરો",
        login,
        loading,
        status,
        {
            onLogin(phone.value, parentType.value, password.value)
            // The password field is emptied right after the submit call, so the typed value does
            // not stay in state.
            password.value = ""
        },
        phone.value.isNotBlank() && password.value.isNotBlank()
    )
}

@Composable
private fun ProfileEditor(
    profile: JSONObject,
    saving: Boolean,
    online: Boolean,
    onDone: () -> Unit,
    model: ParentViewModel,
    guardianId: String? = null,
) {
    val fields = listOf(
        "name" to "નામ (English)",
        "nameGuj" to "નામ (ગુજરાતી)",
        "email" to "ઈમેલ",
        "education" to "અભ્યાસ",
        "occupation" to "વ્યવસાય",
        "workplace" to "કાર્યસ્થળ"
    )
    // The saver turns the map into a plain Map for the saved bundle and rebuilds a state map on
    // restore. The initial fill from profile runs only when nothing was saved, so a restored draft
    // wins over newer profile values.
    val fieldValues = rememberSaveable(
        saver = mapSaver<SnapshotStateMap<String, String>>(
            save = { it.toMap() },
            restore = { restored ->
                mutableStateMapOf<String, String>().apply {
                    restored.forEach { (key, value) -> put(key, value as String) }
                }
            }
        )
    ) {
        mutableStateMapOf<String, String>().apply {
            // Each listed key, plus bloodGroup, is read through text, so missing or null fields
            // start as "".
            fields.forEach { put(it.first, profile.text(it.first)) }
            put("bloodGroup", profile.text("bloodGroup"))
        }
    }
    SchoolSection(
        "વિગતો સુધારો",
        "પાછા જશો તો અધૂરી વિગતો રહેશે. શાળામાં સાચવવા ઇન્ટરનેટ જરૂરી છે."
    )
    SchoolCard {
        profileEditorFields(fields, fieldValues, saving, online, model, guardianId, onDone)
    }
}

// Shows one event with its details, the family's saved answer and, while replies are open,
// either a button to change the answer or the registration form.
@Composable
fun EventDetails(
    event: JSONObject,
    activities: JSONObject,
    busy: Boolean,
    online: Boolean,
    note: String = "",
    loadAttachment: (suspend (String) -> ByteArray?)? = null,
    reload: () -> Unit,
    submit: (JSONObject, () -> Unit) -> Unit,
    feedbackContent: @Composable () -> Unit = {},
) {
    // When this is null, the form blocks saving and offers a reload of the questions.
    val registrationPayload = registrationQuestionPayload(event)
    // Ticks once a minute so the reply deadline check stays current.
    val clockTime by produceState(System.currentTimeMillis(), text(event, "id")) {
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000)
        }
    }
    val descriptionExpanded = rememberSaveable(text(event, "id")) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val response = event.optJSONObject("response")
    // Every draft value is keyed on the event id, so each event starts from its own saved
    // response.
    val savedAnswers = rememberSaveable(text(event, "id")) {
        mutableStateOf(response?.optString("answers") ?: "{}")
    }
    val savedAnswer = rememberSaveable(text(event, "id")) {
        mutableStateOf(response?.let { text(it, "answer") } ?: "YES")
    }
    val draftRevision = rememberSaveable(text(event, "id")) {
        mutableStateOf(draftRevision(response))
    }
    val selected = rememberSaveable(
        text(event, "id"),
        saver = listSaver<SnapshotStateList<String>, String>(
            save = { it.toList() },
            restore = { mutableStateListOf<String>().apply { addAll(it) } },
        ),
    ) {
        mutableStateListOf<String>().apply {
            response?.optJSONArray("members")?.let { array ->
                for (index in 0 until array.length()) add(array.getString(index))
            }
        }
    }
    val family = activities.optJSONObject("family") ?: JSONObject()
    val eligible = event.optJSONArray("eligibleGuardianIds") ?: JSONArray()
    // Only guardians listed in eligibleGuardianIds are offered; every child is offered.
    val allowed = (0 until eligible.length()).map { eligible.getString(it) }.toSet()
    val eligibleGuardians = rows(family, "guardians").filter { allowed.contains(text(it, "id")) }
    // Option ids carry a G: or C: prefix, which FamilyAnswer strips again. Example: guardian id 5
    // becomes G:5.
    val options = eligibleGuardians.map { "G:${text(it, "id")}" to displayName(it) } +
        rows(family, "children").map { "C:${text(it, "id")}" to displayName(it) }
    SchoolSection(
        text(event, "title"),
        placeLabel(text(event, "location")),
    )
    SchoolCard {
        eventCardContent(
            event = event,
            descriptionExpanded = descriptionExpanded,
            online = online,
            loadAttachment = loadAttachment,
            scope = this,
        )
    }
    // A cancelled event shows its details and the notice, then returns before the note, the answer
    // and the form.
    if (text(event, "status") == "CANCELLED") {
        StatusPill(
            "આ કાર્યક્રમ રદ થયો છે",
            Icons.Outlined.EventBusy,
            true,
        )
        return
    }
    if (note.isNotBlank()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            Text(
                note,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
    feedbackContent()
    // Same rule as in FamilyAnswer: only an explicit self flag of false counts as another member's
    // answer.
    val filledByOther = response?.optJSONObject("filledBy")?.let { !it.optBoolean("self", true) } == true
    if (response != null) {
        FamilyAnswer(response, family)
    }
    // The check reruns with each minute's clockTime, so a deadline that passes while the screen is
    // open is picked up within a minute.
    if (!eventOpenForReply(event, clockTime)) {
        QuietEmpty(
            Icons.Outlined.EventBusy,
            "જવાબ આપવાની સમયમર્યાદા પૂરી થઈ ગઈ છે",
            eventReplyLabel(event, clockTime),
        )
        return
    }
    // Editing starts open only when no answer exists yet. A saved answer first shows the change
    // button.
    val editingAnswer = rememberSaveable(text(event, "id")) {
        mutableStateOf(response == null)
    }
    // Stale only while editing, and only when the stored draft revision no longer matches the
    // response's revision.
    val draftChanged = editingAnswer.value && !draftRevisionMatches(
        draftRevision.value,
        response,
    )
    // When answered and not editing, only the change button shows. startFresh reloads the draft
    // from the saved response before it opens the form.
    if (response != null && !editingAnswer.value) {
        OutlinedButton(
            onClick = {
                startFresh(response, selected, savedAnswers, savedAnswer, draftRevision, editingAnswer)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("change-answer"),
            enabled = !busy,
            shape = RoundedCornerShape(16.dp),
            content = ComposableSingletonsMainActivity.changeAnswerButtonContent,
        )
        return
    }
    SchoolCard(Modifier.testTag("event-registration")) {
        EventRegistrationForm(
            draftChanged,
            savedAnswers,
            response,
            savedAnswer,
            selected,
            busy,
            registrationPayload,
            options,
            reload,
            online,
            loadAttachment,
            note,
            filledByOther,
            { startFresh(response, selected, savedAnswers, savedAnswer, draftRevision, editingAnswer) },
            // A saved answer closes the form, so the fresh response is not taken for another's change.
            { submitEventAnswer(busy, registrationPayload, focusManager, event, selected, { submit(it) { editingAnswer.value = false } }, savedAnswer, savedAnswers, draftRevision) },
        )
    }
}

// Body of the event details card: the stale-answer notice, the attendance choice,
// the member checkboxes, the event questions and the save action.
@Composable
private fun ColumnScope.EventRegistrationForm(
    stale: Boolean,
    eventAnswer: MutableState<String>,
    response: JSONObject?,
    answer: MutableState<String>,
    selected: SnapshotStateList<String>,
    busy: Boolean,
    questionsJson: String?,
    members: List<Pair<String, String>>,
    onLoadQuestions: () -> Unit,
    online: Boolean,
    loadImage: (suspend (String) -> ByteArray?)?,
    note: String,
    filledByOther: Boolean,
    onStartFresh: () -> Unit,
    onSubmit: () -> Unit,
) {
    // A stale draft disables the choices and the checkboxes and blocks saving until the user
    // restarts from the new answer.
    if (stale) {
        Text(
            "પરિવારનો જવાબ બદલાયો છે. નવી માહિતી લઈને ફરી શરૂ કરો.",
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onStartFresh, enabled = !busy, content = ComposableSingletonsMainActivity.restartWithNewAnswerLabel)
    }
    if (questionsJson != null && JSONArray(questionsJson).length() > 0) Text(
        "નોંધણીના પ્રશ્નો · ${JSONArray(questionsJson).length()}",
        fontWeight = FontWeight.Bold,
    )

    Text("તમે આવશો?", fontWeight = FontWeight.Bold)
    val options = listOf("YES" to "હા", "NO" to "ના", "MAYBE" to "કદાચ")
    ChoiceSegments(options, answer.value, !busy && !stale) { answer.value = it }

    // A NO hides the member list but leaves the selection in place; submitEventAnswer sends no
    // members for NO.
    if (answer.value != "NO") {
        for ((id, label) in members) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = selected.contains(id),
                        enabled = !busy && !stale,
                        role = Role.Checkbox,
                        onValueChange = { checked -> if (checked) selected.add(id) else selected.remove(id) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the whole row is the single toggle target.
                Checkbox(selected.contains(id), null)
                Text(label)
            }
        }
    }

    // Without questions nothing can be saved. The reload needs a connection and an idle state.
    if (questionsJson == null) {
        Text(
            "નોંધણીના પ્રશ્નો મળ્યા નથી. જવાબ મોકલતાં પહેલાં નવી માહિતી મેળવો.",
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onLoadQuestions, enabled = online && !busy, content = ComposableSingletonsMainActivity.loadFormLabel)
        if (!online) Text("ફોર્મ મેળવવા ઇન્ટરનેટ જોડો. સાચવેલી વિગતો વાંચી શકો છો.")
    } else if (answer.value != "NO") {
        EventQuestionFields(questionsJson, eventAnswer.value, !busy && !stale, online, loadImage) { eventAnswer.value = it }
    }
    // The refetch button appears only alongside a note and loaded questions.
    if (!note.isBlank() && questionsJson != null) TextButton(onLoadQuestions, enabled = online && !busy, content = ComposableSingletonsMainActivity.refetchFormLabel)
    if (filledByOther) {
        val container = container(SchoolArea.FOOD)
        val ink = ink(SchoolArea.FOOD)
        Surface(shape = RoundedCornerShape(12.dp), color = container, contentColor = ink) {
            // response is force-unwrapped here, so callers must set filledByOther only when
            // response is non-null, or this throws.
            Text(
                "આ સાચવવાથી ${answeredBy(response!!)}નો જવાબ બદલાઈ જશે.",
                modifier = Modifier.padding(12.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Example: MAYBE with no members checked passes when the event answers are valid; YES with
    // none checked does not.
    FormAction(
        if (response != null) "બદલેલો જવાબ સાચવો" else "જવાબ સાચવો",
        Icons.Outlined.HowToReg,
        busy,
        online,
        onSubmit,
        // A "YES" needs at least one member, and every answer except "NO" needs valid event answers.
        !stale && questionsJson != null &&
            (answer.value != "YES" || selected.isNotEmpty()) &&
            (answer.value == "NO" || eventAnswersValid(questionsJson, eventAnswer.value)),
        "સભ્ય પસંદ કરો અને જરૂરી જવાબો તપાસો.",
    )
    Text(
        "નોંધણી અને છેલ્લી તારીખ શાળાના સર્વર પર ચકાસાશે.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
