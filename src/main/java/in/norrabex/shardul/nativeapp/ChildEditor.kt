/*
 * Shows a form that edits one child's details held in a JSONObject. Each field seeds its own
 * saveable state from the object, and the user edits those copies. Save sends the name, Gujarati
 * name, birth date, blood group and address as a PATCH to "children" through vm.submit, passing
 * close as its callback. PhotoControl handles the photo, and most inputs are disabled while isBusy
 * is true.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

@Composable
fun ChildEditor(child: JSONObject, isBusy: Boolean, online: Boolean, error: String, close: () -> Unit, vm: ParentViewModel) {
    val context = LocalContext.current
    // Unlike the field states below, this value is keyed on the child id, so it is read again only
    // when the id changes; it goes back unchanged in the PATCH.
    val updatedAt = rememberSaveable(text(child, "id")) { text(child, "updatedAt") }
    var name by rememberSaveable { mutableStateOf(text(child, "name")) }
    var nameGuj by rememberSaveable { mutableStateOf(text(child, "nameGuj")) }
    // take(10) keeps only the date part, so "2015-06-03T00:00:00.000Z" becomes "2015-06-03", the
    // shape the regex checks below expect.
    var dateOfBirth by rememberSaveable { mutableStateOf(text(child, "dateOfBirth").take(10)) }
    var bloodGroup by rememberSaveable { mutableStateOf(text(child, "bloodGroup")) }
    var address by rememberSaveable { mutableStateOf(text(child, "address")) }
    var showBloodMenu by remember { mutableStateOf(false) }
    SchoolSection("બાળકની વિગતો", "પાછા જશો તો અધૂરી વિગતો રહેશે. વર્ગ, શાખા અને ગ્રૂપ શાળા સંભાળે છે.")
    SchoolCard {
        PhotoControl(child, text(child, "id"), isBusy, online, error, vm)
        // Input longer than 150 characters is cut rather than rejected.
        OutlinedTextField(name, { value -> name = value.take(150) }, Modifier.fillMaxWidth(), enabled = !isBusy, label = { Text("પૂરું નામ *") })
        OutlinedTextField(nameGuj, { value -> nameGuj = value.take(150) }, Modifier.fillMaxWidth(), enabled = !isBusy, label = { Text("ગુજરાતી નામ") })
        Text("જન્મતારીખ", style = MaterialTheme.typography.labelLarge)
        OutlinedButton({
            val calendar = Calendar.getInstance()
            // Only a full yyyy-MM-dd value seeds the picker; otherwise it opens on today. Calendar
            // months start at zero, so "2015-06-03" sets month 5.
            if (dateOfBirth.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) dateOfBirth.split("-").map { it.toInt() }.also { parts -> calendar.set(parts[0], parts[1]-1, parts[2]) }
            // The picker also reports zero-based months, so year 2015, month 5, day 3 is stored as
            // "2015-06-03". Locale.ROOT keeps ASCII digits.
            DatePickerDialog(context, { _, year, month, day -> dateOfBirth = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month+1, day) }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
                datePicker.maxDate = System.currentTimeMillis()
                // clear() zeroes the time fields, so the earliest date is local midnight on 1 Jan
                // 1990; the latest is the moment the dialog opens.
                datePicker.minDate = Calendar.getInstance().apply { clear(); set(1990, 0, 1) }.timeInMillis
            }.show()
        }, Modifier.fillMaxWidth(), enabled = !isBusy) { Text(if (dateOfBirth.isBlank()) "તારીખ પસંદ કરો" else SchoolDates.date(dateOfBirth + "T00:00:00.000Z")) }
        // An empty date is valid for saving and is sent as "".
        if (dateOfBirth.isNotBlank()) TextButton({ dateOfBirth = "" }, enabled = !isBusy) { Text("તારીખ દૂર કરો") }
        Text("પંચાંગ તારીખ સાચવ્યા પછી દેખાશે.", style = MaterialTheme.typography.bodySmall)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton({ showBloodMenu = true }, Modifier.fillMaxWidth(), enabled = !isBusy) { Text("બ્લડ ગ્રૂપ · ${bloodGroupLabel(bloodGroup)}") }
            // The blank entry unsets the group, and it is sent as "".
            DropdownMenu(showBloodMenu, { showBloodMenu = false }) { listOf("", "UNKNOWN", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-").forEach { group -> DropdownMenuItem({ Text(if (group.isBlank()) "પસંદ નથી" else bloodGroupLabel(group)) }, { bloodGroup = group; showBloodMenu = false }) } }
        }
        OutlinedTextField(address, { value -> address = value.take(1000) }, Modifier.fillMaxWidth(), enabled = !isBusy, label = { Text("સરનામું") })
        // Save is enabled only when the name is not blank and the date is empty or matches
        // yyyy-MM-dd. The text fields are trimmed, while the date and blood group are sent as they
        // are held.
        FormAction("વિગતો સાચવો", Icons.Outlined.Save, isBusy, online, { vm.submit("children", "PATCH", JSONObject().put("childId", text(child, "id")).put("updatedAt", updatedAt).put("name", name.trim()).put("nameGuj", nameGuj.trim()).put("dateOfBirth", dateOfBirth).put("bloodGroup", bloodGroup).put("address", address.trim()), close) }, enabled = name.isNotBlank() && (dateOfBirth.isBlank() || dateOfBirth.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))))
        TextButton(close, enabled = !isBusy) { Text("પાછા જાઓ") }
    }
}
