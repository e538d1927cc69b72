/*
 * Checks an invitation token or the current password, plus a new password, and shows a Compose
 * form that collects them and passes them to a submit callback. invitationToken takes the token
 * bare or from the fragment of a https link, and validNewPassword limits the password by
 * characters and by UTF-8 bytes. AccountAccessScreen reruns both checks on each recomposition to
 * decide whether the action is enabled. hasInvitation chooses which credential the form asks for.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.net.URI
import java.net.URISyntaxException

// Accepts either a bare 64-char hex token or the school's setup link carrying it in the fragment.
@Throws(URISyntaxException::class)
fun invitationToken(raw: String): String {
    var trimmed = raw.trim()
    // Input over 512 characters throws IllegalArgumentException before any URI parsing.
    require(trimmed.length <= 512)
    if (trimmed.startsWith("https://")) {
        val uri = URI(trimmed)
        // Every part except the fragment must match exactly, and a port of -1 means none was
        // given. Any mismatch throws IllegalArgumentException, while a malformed link has already
        // thrown URISyntaxException at the line above.
        require(
            uri.scheme == "https" &&
                uri.host == "portal.school.example" &&
                uri.port in listOf(-1, 443) &&
                uri.rawUserInfo == null &&
                uri.rawPath == "/parent/setup" &&
                uri.rawQuery == null,
        )
        // A link without a fragment becomes an empty string, which then fails the pattern check
        // below.
        trimmed = uri.rawFragment ?: ""
    }
    // matches needs the whole string to fit, so only exactly 64 lowercase hex characters pass and
    // uppercase hex is rejected.
    require(Regex("[a-f0-9]{64}").matches(trimmed))
    return trimmed
}

/**
 * Both limits apply. For example, 24 Gujarati letters take 3 UTF-8 bytes each, 72 bytes, and pass,
 * but 25 take 75 bytes and fail even though 25 characters is in range.
 */
fun validNewPassword(value: String) = value.length in 12..72 &&
    value.toByteArray(Charsets.UTF_8).size <= 72

@Composable
fun AccountAccessScreen(
    hasInvitation: Boolean,
    isBusy: Boolean,
    online: Boolean,
    initialInvitation: String = "",
    submit: (credential: String, newPassword: String) -> Unit,
) {
    // These values live only in remember, so they are lost when the screen leaves composition.
    var invitation by remember { mutableStateOf("") }
    var current by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // Keyed on initialInvitation, so each new non-blank value replaces the link field and clears
    // the new passwords. A blank value leaves typed input alone.
    LaunchedEffect(initialInvitation) {
        if (initialInvitation.isNotBlank()) {
            invitation = initialInvitation
            fresh = ""
            confirm = ""
        }
    }

    // runCatching turns any thrown exception into null, so a bad link only disables the action
    // instead of crashing.
    val validToken = if (hasInvitation) runCatching { invitationToken(invitation) }.getOrNull() else null
    val valid = validNewPassword(fresh) && fresh == confirm &&
        if (hasInvitation) validToken != null else current.isNotEmpty()

    PageIntro(
        SchoolArea.FAMILY,
        if (hasInvitation) "ખાતું ચાલુ કરો" else "પાસવર્ડ બદલો",
        if (hasInvitation) "શાળાના આમંત્રણથી સુરક્ષિત શરૂઆત" else "તમારા ખાતાની સુરક્ષા",
    )
    SchoolCard {
        SchoolIcon(SchoolArea.FAMILY, Icons.Outlined.Lock)
        if (hasInvitation) {
            Text(
                "શાળાએ આપેલી આમંત્રણ / પાસવર્ડ રીસેટ લિંક અહીં પેસ્ટ કરો. લિંક એક જ વાર વાપરી શકાય છે.",
            )
            OutlinedTextField(
                invitation,
                { invitation = it.take(512) },
                Modifier.fillMaxWidth(),
                enabled = !isBusy,
                label = { Text("આમંત્રણ લિંક") },
                isError = invitation.isNotBlank() && validToken == null,
                singleLine = true,
            )
            if (invitation.isNotBlank() && validToken == null) {
                Text("શાળાની માન્ય આમંત્રણ લિંક દાખલ કરો.", color = MaterialTheme.colorScheme.error)
            }
        } else {
            SecretField("હાલનો પાસવર્ડ", current, !isBusy) { current = it }
            Text(
                "પાસવર્ડ બદલ્યા પછી બધા ઉપકરણોમાં ફરી પ્રવેશ કરવો પડશે. આ ફોનની સાચવેલી પરિવારની વિગતો સાફ થશે.",
            )
        }
        SecretField("નવો પાસવર્ડ", fresh, !isBusy) { fresh = it }
        Text(
            "ઓછામાં ઓછા 12 અક્ષર અને વધુમાં વધુ 72 બાઇટ. ગુજરાતી અક્ષરો એકથી વધુ બાઇટ લે છે.",
            style = MaterialTheme.typography.bodySmall,
        )
        SecretField("નવો પાસવર્ડ ફરી લખો", confirm, !isBusy) { confirm = it }
        // The mismatch message waits until something is typed in the confirmation field.
        if (confirm.isNotEmpty() && fresh != confirm) {
            Text("બંને પાસવર્ડ સરખા હોવા જોઈએ.", color = MaterialTheme.colorScheme.error)
        }
        FormAction(
            if (hasInvitation) "પાસવર્ડ બનાવી ખાતું ચાલુ કરો" else "પાસવર્ડ સાચવો",
            Icons.Outlined.LockReset,
            isBusy,
            online,
            {
                // The !! holds because valid needs a non-null validToken when hasInvitation is
                // set. The fields are cleared after handing off so the secrets don't stay in
                // state.
                submit(if (hasInvitation) validToken!! else current, fresh)
                current = ""
                fresh = ""
                confirm = ""
            },
            valid,
        )
    }
    // The help card appears only in invitation mode.
    if (hasInvitation) SchoolCard {
        ComposableSingletonsAccountAccess.forgotPasswordHelp(this)
    }
}

/**
 * Input is cut to 72 characters, but 72 characters can be more than 72 bytes, so validNewPassword
 * still makes the byte check.
 */
@Composable
private fun SecretField(label: String, value: String, enabled: Boolean, onChange: (String) -> Unit) = OutlinedTextField(
    value,
    { onChange(it.take(72)) },
    Modifier.fillMaxWidth(),
    enabled = enabled,
    label = { Text(label) },
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    singleLine = true,
)
