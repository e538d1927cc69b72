/*
 * Turns a scanned or pasted event QR into a check-in for chosen family members. eventQrToken
 * checks the raw text. checkinRecovery maps failures to Gujarati messages. checkinMembers and
 * recordedMembers read the family and already-present ids from the looked-up details.
 * EventCheckinScreen reads a caller-owned CheckinState and sends raw QR text through lookup. Once
 * state.details is present it shows CheckinFamilyPicker, whose chosen ids go to confirm, and a
 * positive state.confirmed switches the screen to a receipt until reset clears it.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.net.URI
import org.json.JSONObject

// Accepts either a bare token or the check-in URL that carries the token in its fragment.
internal fun eventQrToken(raw: String): String {
    // Trimming comes first, so surrounding whitespace from a paste counts toward neither the
    // 1,024-character cap nor the token pattern.
    val t = raw.trim()
    require(t.length <= 1_024)
    val token = if (t.startsWith("https://")) {
        val u = runCatching { URI(t) }.getOrElse {
            // Parse failures are rethrown as IllegalArgumentException, like every require below,
            // so checkinRecovery gives them all the same prompt for a valid school QR.
            throw IllegalArgumentException("Invalid event URL")
        }
        // The URL must name exactly this host and path, on the default or explicit 443 port, with
        // no user info or query. Only the fragment may vary.
        require(
            u.scheme == "https" && u.host == "checkin.example" &&
                u.port in listOf(-1, 443) && u.rawUserInfo == null &&
                u.rawPath == "/parent/checkin" && u.rawQuery == null
        )
        // A URL with no fragment yields an empty token, which the pattern then rejects.
        u.rawFragment.orEmpty()
    } else t
    // The longest string the pattern accepts is 256 + 1 + 43 = 300 characters, so the length test
    // never rejects a token the pattern would accept. For example, "ab.<43 chars>" passes, but a
    // token with a second dot or a 42-character tail fails.
    require(token.length <= 300 && Regex("[A-Za-z0-9_-]{1,256}\\.[A-Za-z0-9_-]{43}").matches(token))
    return token
}

/**
 * Only SchoolError carries a code. Any other exception reaches the else branch with a null code.
 * For outside-window errors the server's own message is shown, and the three not-invited codes
 * share one message.
 */
internal fun checkinRecovery(error: Exception): String = when ((error as? SchoolError)?.code) {
    "EVENT_CHECKIN_OUTSIDE_WINDOW" -> error.message.orEmpty()
    "EVENT_OUT_OF_SCOPE" -> "આ કાર્યક્રમ તમારા પરિવારના વર્ગ અથવા જૂથ માટે ઉપલબ્ધ નથી. શાળાનો સંપર્ક કરો."
    "FAMILY_NOT_INVITED" -> "આ કાર્યક્રમ તમારા પરિવારના વર્ગ અથવા જૂથ માટે ઉપલબ્ધ નથી. શાળાનો સંપર્ક કરો."
    "EVENT_QR_REPLACED" -> "આ QR બદલાઈ ગયો છે. આયોજક પાસેથી નવો QR મેળવી ફરી સ્કેન કરો."
    "EVENT_NOT_INVITED" -> "આ કાર્યક્રમ તમારા પરિવારના વર્ગ અથવા જૂથ માટે ઉપલબ્ધ નથી. શાળાનો સંપર્ક કરો."
    "EVENT_QR_INVALID" -> "આ કાર્યક્રમનો QR માન્ય નથી. સ્થળ પર દર્શાવેલો શાળા QR ફરી સ્કેન કરો."
    "EVENT_CHECKIN_CLOSED" -> "આ કાર્યક્રમની હાજરી બંધ છે. મદદ માટે આયોજકનો સંપર્ક કરો."
    "EVENT_NOT_FOUND" -> "આ કાર્યક્રમ હવે ઉપલબ્ધ નથી. આયોજક પાસેથી સાચો QR મેળવો."
    else -> (error as? SchoolError)?.message
        ?: if (error is IllegalArgumentException) "કાર્યક્રમનો માન્ય શાળા QR આપો." else
        "હાજરીની પુષ્ટિ મળી નથી. ઇન્ટરનેટ તપાસીને ફરી પ્રયાસ કરો; પહેલેથી નોંધાયેલી હાજરી ફરી ઉમેરાશે નહીં."
    }

/**
 * A missing or non-array "recorded" field gives an empty set, and duplicate ids collapse.
 */
internal fun recordedMembers(details: JSONObject) =
    details.optJSONArray("recorded")?.let { array -> (0 until array.length()).map(array::getString).toSet() }
        ?: emptySet()

/**
 * Guardian ids get a "G:" prefix and child ids a "C:" prefix, so equal raw ids in both lists stay
 * distinct. Guardians are listed first. Entries in "recorded" match only in this prefixed form.
 */
internal fun checkinMembers(details: JSONObject): List<Pair<String, JSONObject>> {
    val family = details.optJSONObject("family") ?: JSONObject()
    return rows(family, "guardians").map { ("G:${it.text("id")}") to it } +
        rows(family, "children").map { ("C:${it.text("id")}") to it }
}

/**
 * Shows either the receipt (confirmed > 0) or the scan/paste card and member picker. Every server
 * action goes through the lookup, confirm and reset callbacks.
 */
@Composable
internal fun EventCheckinScreen(
    state: CheckinState,
    online: Boolean,
    lookup: (String) -> Unit,
    confirm: (List<String>) -> Unit,
    reset: () -> Unit
) {
    val context = LocalContext.current
    // Cleared on dispose so that scanner callbacks arriving after the screen leaves neither write
    // state nor call lookup.
    val active = remember { mutableStateOf(true) }
    val scanning = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf("") }
    val manualCode = remember { mutableStateOf("") }
    // Leaving the screen also resets the shared state, so returning starts from a fresh scan.
    DisposableEffect(Unit) { onDispose { active.value = false; reset() } }
    // Scanner activity counts as busy, so the action buttons stay disabled while the camera
    // scanner is open.
    val busy = state.busy || scanning.value
    PageIntro(
        SchoolArea.EVENTS,
        "કાર્યક્રમની હાજરી",
        "QR સ્કેન → સભ્યો પસંદ → પુષ્ટિ"
    )
    if (state.confirmed > 0) {
        SchoolCard {
            StatusPill("હાજરી નોંધાઈ ગઈ", Icons.Outlined.CheckCircle)
            Text(
                state.details?.optJSONObject("event")?.text("title").orEmpty(),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "${state.confirmed} પસંદ કરેલા સભ્યોની હાજરી શાળામાં સાચવાઈ ગઈ છે."
            )
            state.receiptMembers.forEach { name ->
                SchoolInfoRow(Icons.Outlined.CheckCircle, "હાજર", name)
            }
            // The receipt time is parsed and formatted with the given pattern, and the IST label
            // is appended as literal text.
            if (state.receiptTime.isNotBlank()) SchoolInfoRow(
                Icons.Outlined.Schedule,
                "નોંધાયેલ સમય",
                "${SchoolDates.format(SchoolDates.instant(state.receiptTime), "d MMM yyyy, HH:mm:ss")} IST"
            )
            Text(
                "આ તમારા દ્વારા નોંધાવેલી હાજરીની પુષ્ટિ છે.",
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = reset) { Text("નવી હાજરી માટે QR સ્કેન કરો") }
        }
    } else {
        if (!online) SchoolCard {
            Text("ઇન્ટરનેટ જોડાણ નથી. હાજરી નોંધવા ફરી ઓનલાઇન થાઓ.")
        }
        if (state.error.isNotBlank()) SchoolCard {
            StatusPill("હાજરીની પુષ્ટિ થઈ નથી", Icons.Outlined.Info, true)
            Text(state.error, color = MaterialTheme.colorScheme.error)
            // The rescan button appears only after a lookup succeeded. Without details, the scan
            // card below already offers a new scan.
            if (state.details != null) TextButton(onClick = reset, enabled = !state.busy) {
                Text("QR ફરી સ્કેન કરો")
            }
        }
        if (state.details == null) SchoolCard {
            Text("સ્થળ પર દર્શાવેલો કાર્યક્રમનો QR સ્કેન કરો.")
            FormAction(
                "કેમેરાથી QR સ્કેન",
                Icons.Outlined.QrCodeScanner,
                busy,
                online,
                {
                    // Set before starting the scan. Each success, cancel and failure listener
                    // clears it again, as long as the screen is still active.
                    scanning.value = true
                    scanError.value = ""
                    // The catch covers exceptions thrown while building the client or starting the
                    // scan, as opposed to failures the returned task reports.
                    try {
                        val options = GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .enableAutoZoom()
                            .build()
                        // Only QR codes are accepted. The raw value is passed to lookup unchecked,
                        // and a null value becomes an empty string.
                        GmsBarcodeScanning.getClient(context, options).startScan()
                            .addOnSuccessListener { barcode ->
                                if (active.value) {
                                    scanning.value = false
                                    lookup(barcode.rawValue.orEmpty())
                                }
                            }
                            .addOnCanceledListener { if (active.value) scanning.value = false }
                            .addOnFailureListener {
                                // On failure the user is pointed at the paste field as a fallback.
                                if (active.value) {
                                    scanning.value = false
                                    scanError.value =
                                        "સ્કેનર તૈયાર નથી. Google Play services અપડેટ કરીને ફરી પ્રયાસ કરો, અથવા કાર્યક્રમની QR લિંક નીચે પેસ્ટ કરો."
                                }
                            }
                    } catch (_: Exception) {
                        scanning.value = false
                        scanError.value =
                            "સ્કેનર ખૂલી શકતો નથી. કાર્યક્રમની QR લિંક નીચે પેસ્ટ કરો."
                    }
                }
            )
            if (scanError.value.isNotBlank()) Text(
                scanError.value,
                color = MaterialTheme.colorScheme.error
            )
            Text(
                "પ્રથમ સ્કેન વખતે સ્કેનર ડાઉનલોડ માટે ઇન્ટરનેટ લાગી શકે છે.",
                style = MaterialTheme.typography.bodySmall
            )
            // Input is cut to 1,024 characters, the same cap eventQrToken applies after trimming.
            OutlinedTextField(
                manualCode.value,
                { manualCode.value = it.take(1_024) },
                Modifier.fillMaxWidth(),
                label = { Text("કાર્યક્રમની QR લિંક") },
                enabled = !state.busy && !scanning.value
            )
            // The pasted text goes to lookup unchanged. Validation is left to the lookup path.
            FormAction(
                "કાર્યક્રમ તપાસો",
                Icons.Outlined.Search,
                busy,
                online,
                { lookup(manualCode.value) },
                manualCode.value.isNotBlank()
            )
        }
        // After a successful lookup, the picker and a rescan button replace the scan card.
        state.details?.let { details ->
            CheckinFamilyPicker(details, state.busy, online, confirm)
            TextButton(onClick = reset, enabled = !state.busy) { Text("ફરી QR સ્કેન કરો") }
        }
    }
}

/**
 * Lets the family tick members not yet recorded and confirm them in one call. Members already
 * recorded are shown checked and locked.
 */
@Composable
internal fun CheckinFamilyPicker(
    details: JSONObject,
    busy: Boolean,
    online: Boolean,
    confirm: (List<String>) -> Unit
) {
    val members = checkinMembers(details)
    val recorded = recordedMembers(details)
    // Keeps the guardians-then-children order and drops already recorded ids.
    val selectable = members.map { it.first }.filterNot(recorded::contains)
    // Keyed on details, so a new lookup starts with an empty selection.
    val selected = remember(details) { mutableStateListOf<String>() }
    val event = details.optJSONObject("event") ?: JSONObject()
    SchoolCard {
        Text(event.text("title"), style = MaterialTheme.typography.titleLarge)
        EventPlace(event.text("location"), SchoolArea.FAMILY)
        SchoolInfoRow(Icons.Outlined.Schedule, "સમય", SchoolDates.dateTime(event.text("startsAt")))
        Text("ફક્ત ખરેખર સાથે આવેલા સભ્યો પસંદ કરો. આ તમારા દ્વારા નોંધાવેલી હાજરી છે.")
        if (selectable.isNotEmpty()) {
            // This is a select-all toggle. With 3 selectable members and 1 selected it clears the
            // list and then adds all 3. With all 3 selected it only clears.
            TextButton(onClick = {
                val full = selected.size == selectable.size
                selected.clear(); if (!full) selected.addAll(selectable)
            }, enabled = !busy) {
                Text(if (selected.size == selectable.size) "પસંદગી દૂર કરો" else "બધા પસંદ કરો")
            }
        }
        members.forEach { (id, person) ->
            val already = recorded.contains(id)
            // Recorded members show as checked but are disabled. Only ids in selected change the
            // background, so they are not highlighted.
            val checked = already || selected.contains(id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (selected.contains(id)) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow)
                    .heightIn(min = 96.dp)
                    .toggleable(
                        value = checked,
                        enabled = !busy && !already,
                        role = Role.Checkbox,
                        onValueChange = { if (it) selected.add(id) else selected.remove(id) }
                    )
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FamilyAvatar(person)
                Column(Modifier.weight(1f)) {
                    Text(displayName(person), style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (id.startsWith("G:")) {
                            // Any guardian role other than "MOTHER" is labelled as father.
                            if (person.text("role") == "MOTHER") "માતા" else "પિતા"
                        } else "બાળક",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (already) Text(
                        "પહેલેથી હાજરી નોંધાયેલી છે",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A null onCheckedChange leaves toggling to the row's toggleable, so a tap
                // anywhere on the row flips the box.
                Checkbox(checked, null, enabled = !busy && !already)
            }
        }
        // When nothing is left to select, the confirm button is replaced by a status saying
        // everyone is already recorded.
        if (selectable.isEmpty()) StatusPill(
            "બધા સભ્યોની હાજરી નોંધાયેલી છે",
            Icons.Outlined.CheckCircle
        ) else {
            Text(
                "${selected.size} સભ્યો પસંદ કર્યા",
                style = MaterialTheme.typography.titleSmall
            )
            // A copy of the selection is passed, so later changes to the state list do not alter
            // what confirm received.
            FormAction(
                "હા, અમે હાજર છીએ — નોંધાવો",
                Icons.Outlined.HowToReg,
                busy,
                online,
                { confirm(selected.toList()) },
                selected.isNotEmpty()
            )
        }
    }
}
