package `in`.norrabex.shardul.nativeapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
    eligibilityShown: Boolean,
    eventCheckin: State<CheckinState>,
    settingsSheetOpen: MutableState<Boolean>,
    pending: State<Boolean>,
    ui: State<ParentUiState>,
    staffAccess: State<StaffAccess>
) {
    // Width is capped at 760dp for wide screens. imePadding comes before verticalScroll, so the
    // keyboard shrinks the scroll viewport and content can scroll above it. Callbacks below are
    // remembered with what they capture as keys, so they keep one identity across recompositions
    // until those keys change.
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
        // The sync row needs signed-in data and is left out on the profile, settings and food
        // routes. optLong gives 0 when savedAt is absent.
        if (json != null && route !in listOf("profile", "settings", "food")) {
            // The refresh action is offered only when not busy and pending is true. Otherwise null
            // is passed.
            SyncStatus(
                json.optLong("savedAt"),
                pending.value,
                if (!ui.value.busy && pending.value) remember(model) { { model.refresh() } } else null
            )
        }
        // Errors always show. Other non-success messages show only while pending is true. Success
        // messages never reach this banner.
        if (globalMessage(ui.value).isNotBlank() && ui.value.kind != MessageKind.SUCCESS &&
            (pending.value || ui.value.kind == MessageKind.ERROR)
        ) {
            // A polite live region lets accessibility services announce the new message without
            // interrupting current speech.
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
            // This is checked before any json test, so the update screen opens both signed in and
            // signed out.
            route == "updates" -> UpdateScreen(updateModel)
            json == null && route == "activate" -> AccountAccessScreen(
                code = true,
                busy = ui.value.busy,
                unavailable = pending.value,
                requestedToken = initialToken.orEmpty(),
                onSubmit = remember(model, onCredentialTokenUsed, onRouteConsumed) {
                    { first, _ -> model.activate(first, onCredentialTokenUsed, onRouteConsumed) }
                }
            )
            json == null && route == "whatsapp" -> WhatsappAccessScreen(
                busy = ui.value.busy,
                unavailable = pending.value,
                onSubmit = remember(model) { model::loginWithWhatsapp }
            )
            // Any other route while signed out falls through to the login screen.
            json == null -> {
                LoginHero()
                WhatsappAccessScreen(
                    busy = ui.value.busy,
                    unavailable = pending.value,
                    onSubmit = remember(model) { model::loginWithWhatsapp }
                )
                // The management entry is enabled only when not busy and pending is true.
                ManagementLoginEntry(
                    enabled = !ui.value.busy && pending.value,
                    onOpen = remember(context) { { StaffWorkspaceActivity.openManagement(context) } }
                )
                // Opens the update screen before sign-in.
                TextButton(remember(onNavigate) { { onNavigate("updates") } }) {
                    // The label shows the app's build-time version name.
                    Text("વર્ઝન ${BuildConfig.VERSION_NAME}")
                }
            }
            else -> {
                // The profile sits one level down as profile.profile. A missing level at either
                // depth gives an empty object, so ProfileEditor and ProfileScreen never get null.
                val profileWrapper = json.optJSONObject("profile")
                val profile = profileWrapper?.optJSONObject("profile") ?: JSONObject()
                when {
                    // The id is whatever follows the prefix, so "event/42" matches the row whose
                    // id is "42". A missing activities object, data list or matching row shows the
                    // empty state.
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
                                pending = pending.value,
                                eventMessage = eventMessage(ui.value, text(selectedEvent, "id")),
                                onSubmitEvent = remember(model) { model::submitEvent },
                                onRefresh = remember(model) { { model.refresh() } },
                                onSubmit = remember(model) { { body -> model.submit("activities", "POST", body) } }
                            ) {
                                EventSpecificContent(
                                    event = selectedEvent,
                                    model = model,
                                    ui = ui.value,
                                    pending = pending.value
                                )
                            }
                        }
                    }
                    route.startsWith("editChild/") -> {
                        // Unlike the optJSONObject reads elsewhere, getJSONObject throws if
                        // "profile" is absent. Children are read from the outer wrapper, not from
                        // the nested profile.
                        val child = rows(json.getJSONObject("profile"), "children")
                            .firstOrNull { text(it, "id") == route.removePrefix("editChild/") }
                        // If no child has the id from the route, nothing is rendered.
                        if (child != null) {
                            ChildEditor(
                                child = child,
                                busy = ui.value.busy,
                                unavailable = pending.value,
                                message = if (ui.value.kind == MessageKind.ERROR) ui.value.message else "",
                                onClose = remember(editingProfile, route, routeBack) {
                                    {
                                        // Editing is cleared before going back, so the flag is
                                        // already false when the previous screen composes.
                                        editingProfile.value = false
                                        if (route.startsWith("editChild/")) routeBack()
                                    }
                                },
                                model = model
                            )
                        }
                    }
                    route == "editProfile" -> ProfileEditor(
                        profile = profile,
                        busy = ui.value.busy,
                        unavailable = pending.value,
                        onDone = remember(editingProfile, routeBack) {
                            {
                                editingProfile.value = false
                                routeBack()
                                Unit
                            }
                        },
                        model = model
                    )
                    route.startsWith("editGuardian/") -> {
                        val activitiesData = json.optJSONObject("activities")
                        val family = activitiesData?.optJSONObject("family")
                        val guardians = family?.let { rows(it, "guardians") }
                        // A missing activities, family or guardians object, or no row whose id
                        // matches, renders nothing for this route.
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
                                GuardianContactDetails(guardian, model, ui.value, pending.value)
                            }
                            ProfileEditor(
                                profile = accountOnly,
                                busy = ui.value.busy,
                                unavailable = pending.value,
                                onDone = remember(route, routeBack, editingProfile) {
                                    {
                                        editingProfile.value = false
                                        if (route == "editGuardian/${route.removePrefix("editGuardian/")}") routeBack()
                                        Unit
                                    }
                                },
                                model = model,
                                id = text(guardian, "id")
                            )
                        }
                    }
                    route == "updates" -> UpdateScreen(updateModel)
                    route == "password" -> AccountAccessScreen(
                        code = false,
                        busy = ui.value.busy,
                        unavailable = pending.value,
                        onSubmit = remember(model, editingProfile, saveableStateHolder) {
                            { first, second ->
                                model.resetPassword(first, second) {
                                    editingProfile.value = false
                                    // After a password reset the saved state for "settings" is
                                    // dropped. The settings screen then starts fresh the next time
                                    // it is shown.
                                    saveableStateHolder.removeState("settings")
                                }
                            }
                        }
                    )
                    route == "contacts" -> ContactsScreen(
                        busy = ui.value.busy,
                        unavailable = pending.value,
                        onSelect = remember(model) { model::setActiveContacts },
                        onRemove = remember(model) { model::removeContacts }
                    )
                    route == "eligibility" -> EligibilityScreen(json, eligibilityShown)
                    route == "notifications" -> NotificationsScreen(model, ui.value.busy)
                    route == "checkin" -> EventCheckinScreen(
                        state = eventCheckin.value,
                        unavailable = pending.value,
                        onLoad = remember(model) { { id -> model.eventCheckin(id) } },
                        onChange = remember(model, eventCheckin) {
                            { ids -> model.selectCheckinChildren(eventCheckin.value, ids) }
                        },
                        onClose = remember(model) { model::clearEventCheckin }
                    )
                    route == "home" -> {
                        val update = updateModel.state.release
                        // The update row appears only when a release is known and its build number
                        // is greater than 48.
                        if (update != null && update.build > 48) {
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
                        // Taps on events become "event/<id>" routes, which the event branch above
                        // resolves by id.
                        ParentHome(json, eligibilityShown, onNavigate, remember(onNavigate) { { event -> onNavigate("event/$event") } })
                    }
                    route == "notices" -> NoticesScreen(
                        json = json,
                        eligibilityShown = eligibilityShown,
                        onRead = remember(model) { model::markNoticeRead },
                        unavailable = pending.value,
                        onError = remember(model) { model::clearNoticeError },
                        markingId = ui.value.noticeReadId,
                        failedId = ui.value.noticeErrorId,
                        failedMessage = ui.value.noticeError,
                        retryAll = ui.value.noticeReadId == null && !ui.value.busy
                    )
                    route == "food" -> FoodScreen(
                        json = json,
                        eligibilityShown = eligibilityShown,
                        busy = ui.value.busy,
                        unavailable = pending.value,
                        onSubmit = remember(model) { model::foodReport }
                    )
                    route == "events" -> EventsScreen(json, eligibilityShown, remember(onNavigate) { { id -> onNavigate("event/$id") } })
                    // A missing reading object becomes an empty one, so Reading always gets a
                    // non-null object.
                    route == "reading" -> Reading(json.optJSONObject("reading") ?: JSONObject(), ui.value.busy, pending.value, model)
                    route == "family" -> FamilyScreen(
                        json = json,
                        eligibilityShown = eligibilityShown,
                        onEditChild = remember(onNavigate) { { id -> onNavigate("editChild/$id") } },
                        onManageContacts = remember(onNavigate) { { onNavigate("contacts") } },
                        onEditGuardian = remember(onNavigate) { { id -> onNavigate("editGuardian/$id") } },
                        staffAccess = staffAccess.value,
                        onOpenStaff = remember(context) { { StaffWorkspaceActivity.openParent(context) } },
                        onOpenProfile = remember(onNavigate) { { onNavigate("profile") } }
                    )
                    // Closing this screen sets settingsSheetOpen to true, not false.
                    route == "settings" -> SettingsScreen(
                        busy = ui.value.busy,
                        onNavigate = onNavigate,
                        staffAccess = staffAccess.value,
                        onOpenStaff = remember(context) { { StaffWorkspaceActivity.openParent(context) } },
                        onOpenManagement = remember(context) { { StaffWorkspaceActivity.openManagement(context) } },
                        onClose = remember(settingsSheetOpen) { { settingsSheetOpen.value = true } }
                    )
                    // As in settings, closing sets settingsSheetOpen to true.
                    route == "profile" -> ProfileScreen(
                        profile = profile,
                        busy = ui.value.busy,
                        onEditProfile = remember(onNavigate) { { onNavigate("editProfile") } },
                        editorContent = { ProfileDetails(profile, model, ui.value, pending.value) },
                        onNavigate = onNavigate,
                        onClose = remember(settingsSheetOpen) { { settingsSheetOpen.value = true } }
                    )
                    }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
