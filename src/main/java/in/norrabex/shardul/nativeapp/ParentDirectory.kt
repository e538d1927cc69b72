/*
 * Shows a searchable, filterable directory of parents and school team members built from a JSON
 * payload. ParentDirectory fetches through the suspend `load` callback whenever it is online,
 * keeps the parent rows in `data` and the team rows in `team`, and filters both again on every
 * recomposition. The filters are search tokens normalised by directorySearch, role chips and class
 * chips, and parents are shown 20 at a time. Parent cards and TeamCard pass tel: and wa.me links
 * to openContact, which opens a dialer or a view intent. classArea gives each class name a fixed
 * colour area, so chips, avatars and badges for the same class always match.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pool of areas that classArea picks from. Its size is the modulus, so adding, removing or
 * reordering entries changes the colour of every class.
 */
private val ClassAreas = listOf(SchoolArea.FAMILY, SchoolArea.EVENTS, SchoolArea.NOTICES, SchoolArea.READING)

// Gujarati digits become ASCII digits; plus signs, whitespace, brackets and dashes are dropped.
fun directorySearch(value: String): String = value.lowercase()
    .map { if (it.code in 2790 until 2800) (it.code - 2742).toChar() else it }
    .joinToString("")
    .replace(Regex("[+\\s()-]+"), "")

/**
 * Builds one normalised haystack from the parent's own fields plus every child's name, class,
 * branch and group. The row matches only if each whitespace-separated query token, normalised the
 * same way, occurs somewhere in it. Tokens may hit different fields, so "ram 3" matches a parent
 * named Ram whose child's class contains 3.
 */
fun matchesDirectory(row: JSONObject, query: String): Boolean {
    val haystack = directorySearch(
        listOf(
            text(row, "name"), text(row, "nameEnglish"), text(row, "mobile"), text(row, "familySearch"),
            rows(row, "children").joinToString(" ") {
                listOf(text(it, "name"), text(it, "nameEnglish"), text(it, "className"), text(it, "branch"), text(it, "group")).joinToString(" ")
            },
        ).joinToString(" "),
    )
    // A blank query splits into a single empty token, and contains("") is true, so an empty search
    // matches every row.
    return query.trim().split(Regex("\\s+")).all { haystack.contains(directorySearch(it)) }
}

/**
 * floorMod keeps the index in 0..3 even for a negative hashCode. For example, hashCode −5 gives
 * floorMod(−5, 4) = 3, which is READING, while −5 % 4 would be −1 and the list lookup would throw.
 * The same name always lands on the same area.
 */
private fun classArea(name: String): SchoolArea =
    ClassAreas[Math.floorMod(name.hashCode(), ClassAreas.size)]

private fun classesOf(member: JSONObject): List<String> {
    // optJSONArray yields null when "classes" is absent or is not an array, so such a member gets
    // an empty list and no class chips instead of an exception.
    val classes: JSONArray = member.optJSONArray("classes") ?: return emptyList()
    return (0 until classes.length()).map(classes::getString)
}

/**
 * A single composable renders the whole screen: the search field, the filter chips, the status and
 * error rows, the team section, the parent count row, the parent cards and the load-more button.
 * Every list is derived from state during composition, so any change to search or a filter
 * re-filters at once, with no extra request.
 */
@Composable
fun ParentDirectory(online: Boolean, load: suspend () -> JSONObject) {
    // null means nothing has loaded yet, which is different from an empty list. The skeleton
    // placeholders, the count row and the empty-state check all rely on this difference.
    var data by remember { mutableStateOf<List<JSONObject>?>(null) }
    var team by remember { mutableStateOf(listOf<JSONObject>()) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // The search text and both filters use rememberSaveable, so they survive configuration
    // changes. `data` and `team` use plain remember and are fetched again.
    var search by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("ALL") }
    var classFilter by rememberSaveable { mutableStateOf("") }
    // Keyed on search, filter and classFilter, so any change to them resets the page size back to
    // 20.
    var shown by remember(search, filter, classFilter) { mutableIntStateOf(20) }
    val context = LocalContext.current

    // Runs again whenever `online` flips or `retry` is incremented. Going offline returns early
    // without clearing `data`, so the last loaded list stays on screen.
    LaunchedEffect(online, retry) {
        if (!online) return@LaunchedEffect
        loading = true
        try {
            val response = load()
            // On failure neither `data` nor `team` is assigned, so a failed refresh keeps the old
            // rows visible under the error message.
            data = rows(response, "data")
            team = rows(response, "team")
            error = ""
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            error = "સંપર્કો મેળવી શકાયા નથી. ફરી પ્રયાસ કરો."
        } finally {
            // Runs on success, failure and cancellation alike, so the retry and refresh buttons
            // always become enabled again.
            loading = false
        }
    }

    OutlinedTextField(
        value = search,
        onValueChange = { search = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("નામ, બાળક, વર્ગ અથવા નંબર") },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = {
            if (search.isNotEmpty()) {
                IconButton(onClick = { search = "" }) { Icon(Icons.Outlined.Clear, "શોધ સાફ કરો") }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
    )
    // Class chips come only from the children of loaded parents; team members' classes add no
    // chips. Blank names are dropped, and distinct keeps the order in which each class first
    // appears.
    val classNames = data?.flatMap { row -> rows(row, "children").map { text(it, "className") } }
        ?.filter { it.isNotBlank() }
        ?.distinct()
        .orEmpty()
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The TEAM chip is offered only once `team` holds at least one row.
        listOf("ALL" to "બધા", "FATHER" to "પિતા", "MOTHER" to "માતા")
            .plus(if (team.isNotEmpty()) listOf("TEAM" to "દીદી-ગુરુજી") else emptyList())
            .forEach { (value, label) ->
                FilterChip(
                    filter == value,
                    { filter = value },
                    { Text(label) },
                    shape = RoundedCornerShape(50),
                )
            }
        classNames.forEach { name ->
            val area = classArea(name)
            FilterChip(
                classFilter == name,
                { classFilter = if (classFilter == name) "" else name },
                { Text(name) },
                leadingIcon = {
                    Surface(Modifier.size(10.dp), shape = CircleShape, color = ink(area)) {}
                },
                shape = RoundedCornerShape(50),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = container(area),
                    selectedLabelColor = ink(area),
                ),
            )
        }
    }
    if (!online) StatusPill("ઑફલાઇન · નવી સંપર્ક સૂચિ માટે ઇન્ટરનેટ જોડો.", Icons.Outlined.CloudOff)
    if (error.isNotBlank()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            // Enabled only while online and not already loading. Incrementing `retry` restarts the
            // LaunchedEffect above.
            TextButton(onClick = { retry++ }, enabled = online && !loading, content = ComposableSingletonsParentDirectory.tryAgainText)
        }
    }
    // The three placeholder blocks appear only during the first load. On a later refresh the
    // existing cards stay in place instead.
    if (loading && data == null) repeat(3) {
        Surface(
            Modifier
                .fillMaxWidth()
                .height(148.dp),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        ) {}
    }

    // Team members are listed only under the ALL or TEAM filter, so FATHER and MOTHER hide them.
    // Search uses the same every-token rule as matchesDirectory, but over team fields such as
    // designation, teamLabel and classes. The class filter needs an exact entry in the member's
    // classes.
    val teamMatches = if (filter != "ALL" && filter != "TEAM") emptyList() else team.filter {
        val classes = classesOf(it)
        val haystack = directorySearch(
            listOf(
                text(it, "name"), text(it, "nameEnglish"), text(it, "mobile"), text(it, "designation"), text(it, "teamLabel"),
                classes.joinToString(" "),
            ).joinToString(" "),
        )
        (classFilter.isBlank() || classes.contains(classFilter)) &&
            search.trim().split(Regex("\\s+")).all { token -> haystack.contains(directorySearch(token)) }
    }
    if (teamMatches.isNotEmpty()) {
        SchoolSection("શિક્ષકો અને સંચાલન · ${teamMatches.size}")
        teamMatches.forEach { TeamCard(it) { link -> openContact(context, link) } }
        // The parents heading appears only when team members matched and the filter is not TEAM,
        // which is the case where both sections are shown one after the other.
        if (filter != "TEAM") SchoolSection("અભિભાવકો")
    }

    // TEAM shows no parents. Otherwise a parent's role must equal the filter exactly unless the
    // filter is ALL, at least one child must be in the chosen class, and the search must match.
    val parents = if (filter == "TEAM") emptyList() else data?.filter {
        (filter == "ALL" || text(it, "role") == filter) &&
            (classFilter.isBlank() || rows(it, "children").any { child -> text(child, "className") == classFilter }) &&
            matchesDirectory(it, search)
    }.orEmpty()
    data?.let {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Groups,
                contentDescription = null,
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            // For example, with 120 loaded parents of which 8 pass the filters, this reads "8 /
            // 120". When nothing is filtered out, only the count is shown.
            Text(
                if (parents.size == it.size) "${parents.size} વાલીઓ" else "${parents.size} / ${it.size} વાલીઓ",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            // The reset button replaces refresh whenever any search or filter is active, and it
            // clears all three at once.
            if (search.isNotEmpty() || filter != "ALL" || classFilter.isNotEmpty()) {
                TextButton(onClick = { search = ""; filter = "ALL"; classFilter = "" }) {
                    Text("ફિલ્ટર રીસેટ")
                }
            } else {
                IconButton(onClick = { retry++ }, enabled = online && !loading) {
                    Icon(Icons.Outlined.Refresh, "સૂચિ રિફ્રેશ કરો")
                }
            }
        }
    }
    // The empty state needs loaded data, so before the first load (for example, offline from the
    // start) nothing is shown here.
    if (data != null && parents.isEmpty() && teamMatches.isEmpty()) QuietEmpty(
        Icons.Outlined.SearchOff,
        "કોઈ સંપર્ક મળ્યો નથી",
        "નામ અથવા નંબરનો થોડો ભાગ લખીને શોધો.",
    )
    // Only the first `shown` parents are composed; the rest are reached through the load-more
    // button at the end.
    parents.take(shown).forEach { parent ->
        val children = rows(parent, "children")
        // The parent's name is used only when there are no children. A first child with a blank
        // class name still yields that blank string, and "" has hashCode 0, which maps to FAMILY.
        val groupName = children.firstOrNull()?.let { text(it, "className") } ?: text(parent, "name")
        val area = classArea(groupName)
        val mobile = text(parent, "mobile")
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        Modifier.size(48.dp),
                        shape = CircleShape.copy(all = androidx.compose.foundation.shape.CornerSize(16.dp)),
                        color = container(area),
                        contentColor = ink(area),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // take(1) yields the first character, or an empty avatar for an empty
                            // name.
                            Text(text(parent, "name").take(1), style = MaterialTheme.typography.titleLarge)
                        }
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text(parent, "name"),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Any role other than MOTHER gets the FAMILY colours and the father
                            // label.
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = container(if (text(parent, "role") == "MOTHER") SchoolArea.NOTICES else SchoolArea.FAMILY),
                                contentColor = ink(if (text(parent, "role") == "MOTHER") SchoolArea.NOTICES else SchoolArea.FAMILY),
                            ) {
                                Text(
                                    if (text(parent, "role") == "MOTHER") "માતા" else "પિતા",
                                    Modifier.padding(horizontal = 10.dp, vertical = 1.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                            if (mobile.isNotBlank()) {
                                // The "+91" prefix is stripped only for display; the call and
                                // WhatsApp links below use the full value.
                                Text(
                                    mobile.removePrefix("+91"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                if (children.isNotEmpty()) Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        children.forEach { child ->
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                itemVerticalAlignment = Alignment.CenterVertically,
                            ) {
                            Text(
                                text(child, "name"),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            val className = text(child, "className")
                            val childArea = classArea(className)
                            if (className.isNotBlank()) Surface(
                                shape = RoundedCornerShape(50),
                                color = container(childArea),
                                contentColor = ink(childArea),
                            ) {
                                Text(
                                    className,
                                    Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // Blank parts are skipped before joining, so a branch "A" with an
                            // empty group shows just "A" with no stray separator.
                            val branch = listOf(text(child, "branch"), text(child, "group")).filter(String::isNotBlank).joinToString(" · ")
                            Text(
                                branch,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        }
                    }
                }
                // Call and WhatsApp buttons appear only for exactly "+91" followed by ten digits
                // that start with 6 to 9, such as "+919876543210". Anything else, including a bare
                // ten-digit number, shows the no-number text instead.
                if (mobile.matches(Regex("\\+91[6-9][0-9]{9}"))) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilledTonalButton(
                            onClick = { openContact(context, "tel:$mobile") },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Icon(Icons.Outlined.Phone, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(7.dp))
                            Text("કૉલ")
                        }
                        Button(
                            onClick = { openContact(context, "https://wa.me/${mobile.removePrefix("+")}") },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = container(SchoolArea.FOOD),
                                contentColor = ink(SchoolArea.FOOD),
                            ),
                        ) {
                            Icon(Icons.AutoMirrored.Outlined.Message, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(7.dp))
                            Text("વૉટ્સએપ")
                        }
                    }
                } else {
                    Text("સંપર્ક નંબર ઉપલબ્ધ નથી", Modifier, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Shown while some matching parents are still hidden; each tap reveals 20 more.
    if (parents.size > shown) OutlinedButton(
        onClick = { shown += 20 },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        // With 45 matches, the label first offers 20, and after one tap `shown` is 40 and it
        // offers minOf(20, 5) = 5.
        Text("વધુ ${minOf(20, parents.size - shown)} સંપર્કો જુઓ")
    }
}

/**
 * Renders one team member with a school icon, a teamLabel badge, optional designation and class
 * chips, and call and WhatsApp buttons. Each button hands its built link to `onOpen` and leaves
 * launching to the caller.
 */
@Composable
private fun TeamCard(member: JSONObject, onOpen: (String) -> Unit) {
    val mobile = text(member, "mobile")
    val classes = classesOf(member)
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = container(SchoolArea.FOOD).copy(alpha = 0.45f),
        ),
        border = BorderStroke(1.dp, ink(SchoolArea.FOOD).copy(alpha = 0.25f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    Modifier.size(48.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = container(SchoolArea.FOOD),
                    contentColor = ink(SchoolArea.FOOD),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.School, null, Modifier.size(23.dp))
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(text(member, "name"), style = MaterialTheme.typography.titleMedium)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = container(SchoolArea.FOOD),
                            contentColor = ink(SchoolArea.FOOD),
                        ) {
                            Text(
                                text(member, "teamLabel"),
                                Modifier.padding(horizontal = 10.dp, vertical = 1.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // The number is shown with "+91" stripped and, unlike on parent cards,
                        // without a blank check.
                        Text(
                            mobile.removePrefix("+91"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The designation is hidden when it is blank or equals teamLabel, so the badge text is
            // not repeated below it.
            val designation = text(member, "designation").takeUnless { it.isBlank() || it == text(member, "teamLabel") }
            // The row is composed only when there is a designation or at least one class, so no
            // empty gap is left.
            if (designation != null || classes.isNotEmpty()) FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                designation?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
                classes.forEach { name ->
                    val area = classArea(name)
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = container(area),
                        contentColor = ink(area),
                    ) {
                        Text(
                            name,
                            Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // These buttons are shown for every member, with no check on the number's format, and
            // they build the same tel: and wa.me links as the parent cards.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilledTonalButton(
                    onClick = { onOpen("tel:$mobile") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Outlined.Phone, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(7.dp))
                    Text("કૉલ")
                }
                Button(
                    onClick = { onOpen("https://wa.me/${mobile.removePrefix("+")}") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = container(SchoolArea.FOOD),
                        contentColor = ink(SchoolArea.FOOD),
                    ),
                ) {
                    Icon(Icons.AutoMirrored.Outlined.Message, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(7.dp))
                    Text("વૉટ્સએપ")
                }
            }
        }
    }
}

/**
 * tel: links use ACTION_DIAL, which opens the dialer with the number filled in but does not place
 * the call. Every other link uses ACTION_VIEW.
 */
private fun openContact(context: Context, link: String) {
    try {
        context.startActivity(
            Intent(
                if (link.startsWith("tel:")) Intent.ACTION_DIAL else Intent.ACTION_VIEW,
                Uri.parse(link),
            ),
        )
    } catch (_: ActivityNotFoundException) {
        // If no installed app can handle the intent, a short toast is shown instead of letting the
        // exception crash the screen.
        Toast.makeText(context, "આ લિંક ખોલવા યોગ્ય એપ મળી નથી", Toast.LENGTH_SHORT).show()
    }
}
