package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Person2
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import org.json.JSONObject

// The login card's fields and submit handling, and the profile editor with its saved state.
// Declared elsewhere in this file:
//   fun JSONObject.text(key: String): String
//   private fun profileCardContent(list: List<Pair<String, String>>, saving: Boolean, status: Boolean, model: ParentViewModel, map: SnapshotStateMap<String, String>, s: String?, onSave: () -> Unit, cardScope: ColumnScope)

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
    // The first of each pair is stored in parentType and sent on login; the second is only the
    // label.
    val parentRoles = listOf("FATHER" to "પિતા", "MOTHER" to "માતા")
    ChoiceSegments(
        parentRoles,
        parentType.value,
        !loading,
        { parentType.value = it }
    )
    // Input is cut to 14 characters, so longer pasted text is silently truncated.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { phone.value = it.take(14) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
        label = { Text("મોબાઇલ નંબર / ID") },
        leadingIcon = { Icon(Icons.Outlined.Person2, null) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
        label = { Text("બાલીક્રમ નંબર (પાસવર્ડ)") },
        leadingIcon = { Icon(Icons.Outlined.Password, null) },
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
            // Cleared only after onLogin has read the values, so the password does not linger
            // after a submit, and the action stays disabled until it is typed again.
            password.value = ""
        },
        phone.value.isNotBlank() && password.value.isNotBlank()
    )
}

@Composable
private fun ProfileEditor(
    profile: JSONObject,
    saving: Boolean,
    status: Boolean,
    loading: () -> Unit,
    diagnostics: ParentViewModel,
    navigation: String? = null,
) {
    val fields = listOf(
        "name" to "નામ (English)",
        "nameGuj" to "નામ (ગુજરાતી)",
        "email" to "ઈમેલ",
        "education" to "અભ્યાસ",
        "occupation" to "વ્યવસાય",
        "workplace" to "કાર્યસ્થળ"
    )
    // A SnapshotStateMap is not saveable as is, so it is saved as a plain map and rebuilt on
    // restore. With no keys, the initial block runs only on first composition, so later changes to
    // profile do not overwrite edits.
    val vals = rememberSaveable(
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
            fields.forEach { put(it.first, profile.text(it.first)) }
            // bloodGroup is not in fields but shares the map, so it is saved and restored with
            // them.
            put("bloodGroup", profile.text("bloodGroup"))
        }
    }
    SchoolSection(
        "વિગતો સુધારો",
        "પાછા જશો તો અધૂરી વિગતો રહેશે. શાળામાં સાચવવા ઇન્ટરનેટ જરૂરી છે."
    )
    SchoolCard {
        // loading is passed as onSave, and navigation as s.
        profileCardContent(fields, saving, status, diagnostics, vals, navigation, loading, this)
    }
}
