/*
 * Screen composables for the signed-in parent routes, each reading its own section of one
 * JSONObject snapshot (profile, activities, notices, reading, eligibility) and drawing it with the
 * shared school components. Missing sections are replaced by empty objects or lists, so a partial
 * snapshot renders empty states instead of failing. The screens change nothing themselves:
 * navigation goes out as route strings or ids through callbacks, and actions such as marking a
 * notice read, refreshing or logging out are handed back to the caller. Only two screens keep
 * state. The notices screen remembers its filter and pager and fires reads from an effect, and the
 * food screen runs a refresh loop while it is shown.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

// The portal's screens for the signed-in routes. Each takes what NativePortalContent passes;
// offlineView (cached data or no network) picks the "saved data" wording wherever a list may be
// empty.

/**
 * Home: the day's greeting, the next tiffin, the agenda, shortcuts, the reading card while
 * readingPrompt asks for it, and the profile checklist. Children are the agenda's placements.
 */
@Composable
fun ParentHome(
    json: JSONObject,
    offlineView: Boolean,
    navigate: (String) -> Unit,
    openEvent: (String) -> Unit,
) {
    // The current instant, not midnight: featuredMealDay moves to tomorrow from noon.
    val now = System.currentTimeMillis()
    // The profile section nests a second profile object inside it. If either level is missing it
    // becomes an empty object, so the cards below get blank fields instead of a crash.
    val profileWrapper = json.optJSONObject("profile") ?: JSONObject()
    val profile = profileWrapper.optJSONObject("profile") ?: JSONObject()
    // Children come from the outer wrapper, beside the nested profile.
    val children = rows(profileWrapper, "children")
    // A missing activities section gives an empty list, which every block below must handle.
    val activities = json.optJSONObject("activities")?.let { rows(it, "data") }.orEmpty()
    val reading = json.optJSONObject("reading") ?: JSONObject()
    // The blocks are emitted in this order into the caller's layout, so the order here is the
    // order on the home page.
    IllustratedSchoolDay(profile, children, now) { navigate("profile") }
    HomeTiffin(activities, children, now, offlineView) { navigate("food") }
    HomeAgendaBlock(activities, children, now, offlineView, navigate, openEvent)
    HomeShortcuts(navigate)
    // Months with a pledge; the card shows on days 1 to 5 or while this month has none.
    if (readingPrompt(rows(reading, "commitments").map { text(it, "month") }, now).visible) {
        ReadingHighlight { navigate("reading") }
    }
    // The checklist links to the edit-profile route.
    ProfileCompletion(profile, false) { navigate("editProfile") }
}

/**
 * EVENT rows of activities, earliest first; each opens event/<id> through openEvent. A start that
 * does not parse sorts last.
 */
@Composable
fun EventsScreen(
    json: JSONObject,
    offlineView: Boolean,
    openEvent: (String) -> Unit,
) {
    // Read once per composition and shared by every row's reply label.
    val now = System.currentTimeMillis()
    // sortedBy is stable, so events whose start does not parse stay in their original order among
    // themselves at the end of the list.
    val events = json.optJSONObject("activities")?.let { rows(it, "data") }.orEmpty()
        .filter { text(it, "kind") == "EVENT" }
        .sortedBy { SchoolDates.instant(text(it, "startsAt")) ?: Long.MAX_VALUE }
    PageIntro(SchoolArea.EVENTS, "કાર્યક્રમ", "શાળાના કાર્યક્રમો અને તમારા પરિવારનો જવાબ")
    // There is no return here; the loop below simply draws nothing for an empty list.
    if (events.isEmpty()) {
        QuietEmpty(SchoolArea.EVENTS.icon, "હાલ કોઈ કાર્યક્રમ નથી", snapshotEmpty(offlineView))
    }
    // Each row's subtitle joins the formatted start and the family's reply label with a dot, and
    // tapping the row passes the event's id to openEvent.
    events.forEach { event ->
        ActionRow(
            SchoolArea.EVENTS,
            text(event, "title"),
            "${SchoolDates.dateTime(text(event, "startsAt"))} · ${eventReplyLabel(event, now)}",
            onClick = { openEvent(text(event, "id")) }
        )
    }
}

/**
 * One notice per page. The notice on screen is marked read through onRead while it is unread,
 * no other read is in flight (readIdle) and the phone is online; the server is asked
 * first, so the "નવું" badge goes only once it agrees. A failed notice is not retried on its own:
 * its error shows on its page, and the retry button clears the error (onRetryRead), which lets the
 * read run again. Post images load through the view model's postImage.
 */
@Composable
fun NoticesScreen(
    json: JSONObject,
    offlineView: Boolean,
    onRead: (List<String>) -> Unit,
    online: Boolean,
    onRetryRead: () -> Unit,
    markingId: String?,
    failedId: String?,
    failedMessage: String,
    readIdle: Boolean,
) {
    // The view model comes from the surrounding ViewModelStoreOwner, and remember keyed on it
    // builds the image loader once per model instance.
    val model: ParentViewModel = viewModel()
    val loadImage = remember(model) { PostImageRef(model) }
    val notices = json.optJSONObject("notices")?.let { rows(it, "data") }.orEmpty()
    // The same count feeds the heading and the unread chip, and it does not change with the
    // filter.
    val unread = unreadNotices(json).size
    // rememberSaveable keeps the filter across configuration changes such as rotation.
    var unreadOnly by rememberSaveable { mutableStateOf(false) }
    // The ids are fixed when the filter changes, so a notice read under the unread filter keeps
    // its page instead of dropping out from under the pager.
    val allIds = notices.map { text(it, "id") }
    // Keyed on the filter and the id list. Marking a notice read changes its readAt but not the
    // ids, so the list is not rebuilt and the notice stays in place. A new or removed notice
    // changes allIds and rebuilds the list.
    val shownIds = remember(unreadOnly, allIds) {
        notices.filter { !unreadOnly || text(it, "readAt").isBlank() }.map { text(it, "id") }
    }
    // Each kept id is looked up in the latest notices, so a page always shows fresh read state; an
    // id no longer present is dropped.
    val shown = shownIds.mapNotNull { id -> notices.firstOrNull { text(it, "id") == id } }
    // The page count is read from shown through a lambda, so the pager follows the list's current
    // size.
    val pager = rememberPagerState(pageCount = { shown.size })
    val scope = rememberCoroutineScope()

    PageIntro(
        SchoolArea.NOTICES,
        "શાળાની સૂચનાઓ",
        if (unread > 0) "$unread નવી સૂચના" else "બધી સૂચનાઓ વાંચેલી છે"
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !unreadOnly,
            onClick = { unreadOnly = false },
            label = ComposableSingletonsSchoolScreens.allNoticesLabel
        )
        FilterChip(selected = unreadOnly, onClick = { unreadOnly = true }, label = { Text("ન વાંચેલી · $unread") })
    }
    // The early return skips the pager and the read effect when there is nothing to show.
    if (shown.isEmpty()) {
        QuietEmpty(SchoolArea.NOTICES.icon, "કોઈ સૂચના નથી", snapshotEmpty(offlineView))
        return
    }

    // getOrNull covers the moment when currentPage still points past a list that has just become
    // shorter.
    val current = shown.getOrNull(pager.currentPage)
    val currentId = current?.let { text(it, "id") }
    val currentUnread = current != null && text(current, "readAt").isBlank()
    // The effect restarts whenever one of its keys changes. Example: on an unread page with
    // readIdle true and online true, onRead fires once. If that read fails, failedId equals
    // currentId and the check stops another attempt. The retry button then clears failedId, the
    // key changes and the read runs again. Moving to a page that is already read does nothing.
    LaunchedEffect(currentId, currentUnread, readIdle, online, failedId) {
        if (currentId != null && currentUnread && readIdle && online && failedId != currentId) {
            onRead(listOf(currentId))
        }
    }

    // Pager controls: the arrows are disabled at the first and last page, and the counter is
    // one-based, so page index 0 of 5 reads 1 / 5.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = { scope.scrollToPreviousPage(pager) },
            enabled = pager.currentPage > 0,
            content = ComposableSingletonsSchoolScreens.previousNoticeIcon
        )
        Text(
            "${pager.currentPage + 1} / ${shown.size}",
            Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge
        )
        IconButton(
            onClick = { scope.scrollToNextPage(pager) },
            enabled = pager.currentPage < shown.size - 1,
            content = ComposableSingletonsSchoolScreens.nextNoticeIcon
        )
    }
    // Top alignment keeps shorter notices at the top of the page when pages differ in height.
    HorizontalPager(state = pager, verticalAlignment = Alignment.Top) { page ->
        val notice = shown[page]
        val id = text(notice, "id")
        SchoolCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text(notice, "title"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The new badge follows readAt, so it goes away once the refreshed snapshot
                // carries a read time.
                if (text(notice, "readAt").isBlank()) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = SchoolArea.NOTICES.container(),
                        contentColor = SchoolArea.NOTICES.ink(),
                        content = ComposableSingletonsSchoolScreens.newBadge
                    )
                }
            }
            Text(
                SchoolDates.dateTime(text(notice, "publishedAt")),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(text(notice, "body"), style = MaterialTheme.typography.bodyLarge)
            // A missing image may arrive as a blank value or the literal "null".
            notice.optString("imageId").takeUnless { it.isBlank() || it == "null" }?.let {
                QuestionImage(it, "સૂચનાનું ચિત્ર", online, loadImage, 520.dp)
            }
            // Only the page whose id is currently being marked shows the progress pill.
            if (markingId == id) StatusPill("વાંચ્યાની નોંધ થઈ રહી છે…", Icons.Outlined.Sync, area = SchoolArea.NOTICES)
            // The error and its retry button show only on the failed notice's page, and only when
            // there is a message; retry is disabled while offline.
            if (failedId == id && failedMessage.isNotBlank()) {
                SchoolInfoRow(Icons.Outlined.ErrorOutline, "વાંચ્યાની નોંધ થઈ નથી", failedMessage)
                OutlinedButton(
                    onClick = onRetryRead,
                    enabled = online,
                    content = ComposableSingletonsSchoolScreens.refreshLabel
                )
            }
        }
    }
}

/**
 * This week's menu (Monday to Sunday, India time) by day, with the school's note split from each
 * menu. The featured meal day (today, or tomorrow from noon) gets the food colours, and today's
 * card the "આજે" badge. onRefresh is the portal's refresh: no food report exists, so it runs once
 * a minute while the screen is shown.
 */
@Composable
fun FoodScreen(
    json: JSONObject,
    offlineView: Boolean,
    busy: Boolean,
    online: Boolean,
    onRefresh: () -> Unit,
) {
    // rememberUpdatedState lets the loop, launched once for the screen's lifetime, always call the
    // latest onRefresh. The effect is cancelled when the screen leaves composition.
    val refresh = rememberUpdatedState(onRefresh)
    LaunchedEffect(Unit) { foodRefreshLoop(refresh) }
    // Read on every composition, so each refresh also moves the day on.
    val now = System.currentTimeMillis()
    // Meals are kept only when they start in the half-open span from weekStart up to FOOD_WEEK_MS
    // later.
    val weekStart = foodWeekStart(now)
    // Only published FOOD rows with a parsable start are kept, each paired with its start instant.
    // A meal starting exactly at weekStart + FOOD_WEEK_MS belongs to the next week and is dropped.
    val meals = json.optJSONObject("activities")?.let { rows(it, "data") }.orEmpty()
        .filter { text(it, "kind") == "FOOD" && text(it, "status") == "PUBLISHED" }
        .mapNotNull { meal -> SchoolDates.instant(text(meal, "startsAt"))?.let { it to meal } }
        .filter { it.first >= weekStart && it.first < weekStart + FOOD_WEEK_MS }
        .sortedBy { it.first }
    // featuredMealDay sees only the instants and now; a null result means no day is highlighted.
    val featured = featuredMealDay(meals.map { it.first }, now)
    PageIntro(SchoolArea.FOOD, "ફૂડ ચાર્ટ", "આ અઠવાડિયાનું ભોજન, દિવસ પ્રમાણે")
    // No return here: the loop below draws nothing for an empty week.
    if (meals.isEmpty()) {
        QuietEmpty(SchoolArea.FOOD.icon, "આ અઠવાડિયાનું ભોજન પત્રક હજી આવ્યું નથી", snapshotEmpty(offlineView))
    }
    // groupBy keeps the sorted order, so the days run Monday to Sunday.
    meals.groupBy { SchoolDates.format(it.first, "yyyy-MM-dd") }.values.forEach { day ->
        val date = day.first().first
        // Only the featured day's rows get the food colours; the other days pass null and use the
        // neutral tint.
        val area = if (featured != null && SchoolDates.sameSchoolDay(featured, date)) SchoolArea.FOOD else null
        SchoolCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(SchoolDates.format(date, "EEEE, d MMM"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The today badge is checked against now, not the featured day. After noon, today
                // keeps the badge while tomorrow gets the colours.
                if (SchoolDates.sameSchoolDay(date, now)) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = SchoolArea.FOOD.container(),
                        contentColor = SchoolArea.FOOD.ink(),
                        content = ComposableSingletonsSchoolScreens.todayBadge
                    )
                }
            }
            day.forEach { (_, meal) ->
                val (menu, note) = foodDetails(text(meal, "description"))
                SchoolInfoRow(SchoolArea.FOOD.icon, text(meal, "title"), menu, area)
                if (note.isNotBlank()) SchoolInfoRow(Icons.Outlined.Info, "નોંધ", note)
            }
        }
    }
}

/**
 * Children (profile) and guardians (activities.family) with their photos and an edit action each,
 * the children's missing details, the staff workspace when staff access exists, contacts and the
 * parent's own profile.
 */
@Composable
fun FamilyScreen(
    json: JSONObject,
    offlineView: Boolean,
    onEditChild: (String) -> Unit,
    onManageContacts: () -> Unit,
    onEditGuardian: (String) -> Unit,
    staffAccess: StaffAccess?,
    onOpenStaff: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // Children come from the profile section and guardians from activities.family; any missing
    // level gives an empty list.
    val children = json.optJSONObject("profile")?.let { rows(it, "children") }.orEmpty()
    val guardians = json.optJSONObject("activities")?.optJSONObject("family")?.let { rows(it, "guardians") }.orEmpty()
    PageIntro(SchoolArea.FAMILY, "પરિવાર", "બાળકો, વાલીઓ અને તેમની વિગતો")
    SchoolSection("બાળકો")
    // No return here, so the missing-details block and the actions below still show when there are
    // no children.
    if (children.isEmpty()) {
        QuietEmpty(SchoolArea.FAMILY.icon, "બાળકોની વિગતો હજી નથી", snapshotEmpty(offlineView))
    }
    children.forEach { child ->
        FamilyMember(child, child.optJSONObject("class")?.let { displayName(it) }.orEmpty()) {
            onEditChild(text(child, "id"))
        }
    }
    FamilyMissingDetails(children, onEditChild)
    // The guardians heading shows only when there is at least one guardian.
    if (guardians.isNotEmpty()) SchoolSection("વાલીઓ")
    guardians.forEach { guardian ->
        FamilyMember(guardian, if (text(guardian, "role") == "MOTHER") "માતા" else "પિતા") {
            onEditGuardian(text(guardian, "id"))
        }
    }
    // The staff workspace row shows only for a non-null access and is titled with its name.
    if (staffAccess != null) {
        ActionRow(SchoolArea.NOTICES, "શાળાનું કાર્યસ્થળ", staffAccess.name, onClick = onOpenStaff)
    }
    ActionRow(SchoolArea.FAMILY, "વાલી સંપર્કો", "વાલીઓ અને દીદી-ગુરુજીને શોધો", onClick = onManageContacts)
    ActionRow(SchoolArea.FAMILY, "મારી પ્રોફાઇલ", "તમારી વિગતો અને ફોટો", onClick = onOpenProfile)
}

/**
 * Card with the avatar, the name and an optional subtitle, plus an edit button that runs edit.
 */
@Composable
private fun FamilyMember(person: JSONObject, subtitle: String, edit: () -> Unit) {
    SchoolCard {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            FamilyAvatar(person, 56.dp)
            Column(Modifier.weight(1f)) {
                Text(displayName(person), style = MaterialTheme.typography.titleMedium)
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        SchoolTonalButton("વિગતો સુધારો", Icons.Outlined.Edit, edit)
    }
}

/**
 * The parent's own page: photo and name, the details card from editorContent, the checklist,
 * links to the password and settings, and log out (onLogout opens the portal's confirmation).
 */
@Composable
fun ProfileScreen(
    profile: JSONObject,
    busy: Boolean,
    onEditProfile: () -> Unit,
    editorContent: @Composable ColumnScope.() -> Unit,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        FamilyAvatar(profile)
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the page title.
            Text(displayName(profile).ifBlank { "મારી પ્રોફાઇલ" }, style = MaterialTheme.typography.headlineSmall)
            // The role label and the mobile number are joined with a dot after blanks are dropped,
            // so without a mobile only the role label shows, with no trailing separator. Any role
            // other than MOTHER gets the second label.
            Text(
                listOf(if (text(profile, "role") == "MOTHER") "માતા" else "પિતા", text(profile, "mobile"))
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // The caller supplies the content of the details card.
    SchoolCard(content = editorContent)
    ProfileCompletion(profile, false, onEditProfile)
    SchoolTonalButton("વિગતો સુધારો", Icons.Outlined.Edit, onEditProfile)
    ActionRow(SchoolArea.FAMILY, "પાસવર્ડ બદલો", "હાલનો પાસવર્ડ આપીને નવો રાખો", onClick = { onNavigate("password") })
    ActionRow(SchoolArea.NOTICES, "સેટિંગ્સ", "થીમ, ફોન પર સૂચના, અપડેટ", onClick = { onNavigate("settings") })
    // Logout is disabled while busy, so it cannot start during another action.
    OutlinedButton(
        onClick = onLogout,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        content = ComposableSingletonsSchoolScreens.logoutLabel
    )
}

/**
 * The theme card, then links to the portal's other routes, the staff workspace when staff access
 * exists, the school team's login, and log out (onLogout opens the portal's confirmation).
 */
@Composable
fun SettingsScreen(
    busy: Boolean,
    onNavigate: (String) -> Unit,
    staffAccess: StaffAccess?,
    onOpenStaff: () -> Unit,
    onOpenManagement: () -> Unit,
    onLogout: () -> Unit,
) {
    // The theme card's content is a fixed composable lambda that takes nothing from this screen's
    // parameters.
    SchoolCard(content = ComposableSingletonsSchoolScreens.themeChoiceCard)
    SchoolSection("ખાતું અને એપ")
    ActionRow(SchoolArea.FAMILY, "પાસવર્ડ બદલો", "હાલનો પાસવર્ડ આપીને નવો રાખો", onClick = { onNavigate("password") })
    ActionRow(SchoolArea.NOTICES, "ફોન પર સૂચના", "શાળાની સૂચના ફોન પર મેળવો", onClick = { onNavigate("notifications") })
    // The subtitle shows the app's version name from BuildConfig.
    ActionRow(SchoolArea.EVENTS, "એપ અપડેટ", "વર્ઝન ${BuildConfig.VERSION_NAME}", onClick = { onNavigate("updates") })
    ActionRow(SchoolArea.FAMILY, "વાલી સંપર્કો", "વાલીઓ અને દીદી-ગુરુજીને શોધો", onClick = { onNavigate("contacts") })
    ActionRow(SchoolArea.READING, "પાત્રતા", "શાળાએ નોંધેલી પાત્રતાની વિગતો", onClick = { onNavigate("eligibility") })
    SchoolSection("શાળા ટીમ")
    // The staff workspace row shows only when staff access exists.
    if (staffAccess != null) {
        ActionRow(SchoolArea.NOTICES, "શાળાનું કાર્યસ્થળ", staffAccess.name, onClick = onOpenStaff)
    }
    ActionRow(SchoolArea.EVENTS, "શાળા ટીમ પ્રવેશ", "દીદી · ગુરુજી · સ્ટાફ · એડમિન", onClick = onOpenManagement)
    // Disabled while busy, like the logout on the profile page.
    OutlinedButton(
        onClick = onLogout,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        content = ComposableSingletonsSchoolScreens.deviceLogoutLabel
    )
}

/**
 * The snapshot's eligibility section as the server sends it: one row per key, the value as its
 * text. Its shape is not known, so nothing is read from inside the values.
 */
@Composable
fun EligibilityScreen(json: JSONObject, offlineView: Boolean) {
    // A missing section becomes an empty object and falls into the empty state below.
    val eligibility = json.optJSONObject("eligibility") ?: JSONObject()
    PageIntro(SchoolArea.READING, "પાત્રતા", "શાળાએ નોંધેલી પાત્રતાની વિગતો")
    // Returns early so that no empty card is drawn.
    if (eligibility.length() == 0) {
        QuietEmpty(Icons.Outlined.Info, "પાત્રતાની વિગતો હજી નથી", snapshotEmpty(offlineView))
        return
    }
    SchoolCard {
        // Each key becomes a row title and its value's text the body, with no formatting applied.
        eligibility.keys().forEach { key -> SchoolInfoRow(Icons.Outlined.Info, key, text(eligibility, key)) }
    }
}
