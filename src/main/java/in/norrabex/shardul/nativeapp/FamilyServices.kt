/*
 * Builds the contacts screen: the parent directory, filled through load and shown according to
 * online, then a card that saves all contacts as one vCard file. The language toggle and the save
 * button work through one remembered state. The save button opens the system file picker, and its
 * result goes to export together with whatever language is selected at that moment.
 */
package `in`.norrabex.shardul.nativeapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import org.json.JSONObject

/**
 * The directory, then the contact file: the chosen language ("gu" or "en") goes with the place
 * picked in CreateDocument to export. A cancelled picker gives no Uri and exports nothing.
 */
@Composable
fun ContactsScreen(
    busy: Boolean,
    online: Boolean,
    export: (Uri, String) -> Unit,
    load: suspend () -> JSONObject
) {
    // rememberSaveable keeps the choice across rotation and process recreation. It starts at "gu".
    val language = rememberSaveable { mutableStateOf("gu") }
    // The launcher must be registered during composition, before any click can launch it. Its
    // callback reads language.value when the picker returns, not when it opened.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/x-vcard")) { uri ->
        if (uri != null) export(uri, language.value)
    }
    PageIntro(SchoolArea.FAMILY, "સંપર્કો", "વાલીઓ અને દીદી-ગુરુજીને શોધો, કૉલ કે વૉટ્સએપ કરો")
    ParentDirectory(online, load)
    SchoolSection("બધા સંપર્કો ફોનમાં", "એક સંપર્ક ફાઇલ (.vcf) તરીકે સાચવો")
    SchoolCard {
        // Receives !busy as its third argument, so that argument is false while busy is true.
        ChoiceSegments(listOf("gu" to "ગુજરાતી", "en" to "English"), language.value, !busy) { language.value = it }
        // FormAction receives busy and online along with the click action.
        FormAction(
            "સંપર્ક ફાઇલ સાચવો",
            Icons.Outlined.Download,
            busy,
            online,
            { saver.launch(if (language.value == "en") "school-contacts-en.vcf" else "school-contacts.vcf") }
        )
    }
    SchoolCard(content = contactsImportGuide)
}
