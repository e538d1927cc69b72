/*
 * Works out which profile fields of a parent or child JSON record are filled and shows prompts to
 * complete the missing ones. Each checklist function pairs a Gujarati label with a filled flag,
 * and profileSuggestions picks the parent or child list and keeps only the labels whose flag is
 * false. ProfileCompletion shows one record's labels as a tappable banner, while
 * FamilyMissingDetails lists them per child with a button that passes the child's id to editChild.
 * Both composables draw nothing when no label is missing.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * True for exactly "editProfile" or "reading", or for any route starting with "editChild/" or
 * "event/", so "event/12" matches but "events" does not.
 */
fun retainsFormDraft(route: String): Boolean =
    route == "editProfile" || route == "reading" || route.startsWith("editChild/") || route.startsWith("event/")

/**
 * The photo counts as present if the Base64 text is non-blank or if either boolean flag "photo" or
 * "hasPhoto" is true.
 */
fun parentProfileChecklist(person: JSONObject): List<Pair<String, Boolean>> = listOf(
    "ફોટો" to (
        text(person, "photoBase64").isNotBlank() ||
            person.optBoolean("photo") || person.optBoolean("hasPhoto")
        ),
    "ગુજરાતી નામ" to text(person, "nameGuj").isNotBlank(),
    "બ્લડ ગ્રૂપ" to text(person, "bloodGroup").isNotBlank(),
    "શિક્ષણ" to text(person, "education").isNotBlank(),
    "વ્યવસાય" to text(person, "occupation").isNotBlank(),
    "ઈમેલ" to text(person, "email").isNotBlank(),
)

/**
 * For a child, a "photo" key holding a JSON object also counts as a photo, in addition to Base64
 * text or a true "photo" flag.
 */
fun childProfileChecklist(child: JSONObject): List<Pair<String, Boolean>> {
    val birthDate = text(child, "dateOfBirth")
    val address = text(child, "address")
    return listOf(
        "ફોટો" to (
            text(child, "photoBase64").isNotBlank() ||
                child.optBoolean("photo") ||
                child.optJSONObject("photo") != null
            ),
        "જન્મતારીખ" to (birthDate.isNotBlank() && birthDate != "null"),
        "સરનામું" to (address.isNotBlank() && address != "null"),
    )
}

/**
 * An empty list counts as complete; otherwise the filled share is rounded, so 4 of 6 gives 400/6 =
 * 66.67, which rounds to 67.
 */
fun completionPercent(items: List<Pair<String, Boolean>>): Int {
    if (items.isEmpty()) return 100
    return (items.count { it.second } * 100f / items.size).roundToInt()
}

/**
 * The result keeps checklist order, so labels appear in the same order as they are declared above.
 */
fun profileSuggestions(person: JSONObject, child: Boolean): List<String> =
    (if (child) childProfileChecklist(person) else parentProfileChecklist(person))
        .filterNot { it.second }
        .map { it.first }

@Composable
fun ProfileCompletion(person: JSONObject, child: Boolean, edit: () -> Unit) {
    val suggestions = profileSuggestions(person, child)
    // When nothing is missing, this returns before Surface, so no banner is composed at all.
    if (suggestions.isEmpty()) return
    // The whole surface is the click target, and every tap calls edit.
    Surface(
        onClick = edit,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .55f),
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.EditNote, null, tint = SchoolArea.NOTICES.ink())
            Column(Modifier.weight(1f)) {
                // The header shows how many labels are missing, and the line below lists all of
                // them joined by middle dots.
                Text("વિગતો ઉમેરો · ${suggestions.size} બાકી", style = MaterialTheme.typography.titleSmall)
                Text(suggestions.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null)
        }
    }
}

@Composable
fun FamilyMissingDetails(
    children: List<JSONObject>,
    editChild: (String) -> Unit,
) {
    // Each child is paired with its missing labels, and children with none are dropped.
    val missing = children.map { it to profileSuggestions(it, true) }.filter { it.second.isNotEmpty() }
    // If every child is complete, the card is skipped entirely.
    if (missing.isEmpty()) return
    SchoolCard {
        Text("કઈ વિગતો બાકી છે?", style = MaterialTheme.typography.titleMedium)
        Text("બાળક પ્રમાણે નીચેની વિગતો ઉમેરી શકો છો.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        for ((child, items) in missing) Surface(shape = RoundedCornerShape(16.dp), color = SchoolArea.NOTICES.container(), contentColor = SchoolArea.NOTICES.ink()) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(child.displayName(), style = MaterialTheme.typography.titleSmall)
                for (item in items) Text("• $item", style = MaterialTheme.typography.bodyMedium)
                // The child's "id" text is what editChild receives, so the button's target depends
                // on that field.
                SchoolTonalButton("પૂર્ણ કરો · ${child.displayName()}", Icons.Outlined.EditNote) { editChild(text(child, "id")) }
            }
        }
    }
}
