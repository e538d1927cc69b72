/*
 * Runs the parents' WhatsApp sign-in flow in Compose. The parent picks a role and enters a mobile
 * number, which starts a challenge through ParentRepository. While that challenge is set, the
 * screen shows its code, send options and a countdown, and polls for the status whenever the
 * screen is resumed. All of this hangs off the one `challenge` state: setting it starts the ticker
 * and polling effects and switches the layout, and clearing it stops both and brings back the
 * entry form. Number cleanup is shared through digitsOf.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject

val WaGreen = Color(0xFF25D366)
val WaDeep = Color(0xFF128C7E)
val WaInk = Color(0xFF083B22)

@Composable
fun WhatsappLoginEntry(enabled: Boolean, open: () -> Unit) {
    val context = LocalContext.current
    var available by remember { mutableStateOf(false) }
    // Keyed on `enabled`, so the check runs again when it changes. While disabled, the last known
    // `available` value is kept.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        // An exception or a missing "enabled" field both give false, so the button stays hidden.
        available = runCatching { ParentRepository.get(context).whatsapp("").optBoolean("enabled") }.getOrDefault(false)
    }
    if (available) OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth(), enabled = enabled,
        content = ComposableSingletonsWhatsappAccess.whatsappLoginLabel)
}

@Composable
fun WhatsappAccessScreen(loading: Boolean, enabled: Boolean, login: (String, String) -> Unit) {
    val context = LocalContext.current
    val repo = remember { ParentRepository.get(context) }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // The helpers take the state objects themselves; the delegates below read and write the same.
    val mobileState = remember { mutableStateOf("") }; var mobile by mobileState
    val roleState = remember { mutableStateOf("FATHER") }; var role by roleState
    val challengeState = remember { mutableStateOf<JSONObject?>(null) }; var challenge by challengeState
    val sendingState = remember { mutableStateOf(false) }; val sending by sendingState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val currentLogin = rememberUpdatedState(login)
    // Updates `now` once a second so the countdown moves. Because the effect is keyed on
    // `challenge`, a new challenge restarts it and clearing the challenge ends the loop.
    LaunchedEffect(challenge) { while (challenge != null) { now = System.currentTimeMillis(); kotlinx.coroutines.delay(1000) } }
    LaunchedEffect(challenge) {
        val value = challenge ?: return@LaunchedEffect
        // Polls only while the screen is resumed. Each return to RESUMED, such as coming back from
        // WhatsApp, starts polling again, every 3 s until the challenge expires. `currentLogin`
        // gives the latest callback without restarting the polling effect.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollWhatsappStatus(value, repo, challengeState, errorState, currentLogin, mobileState, roleState)
        }
    }
    SchoolCard {
        WhatsappSteps(if (challenge == null) 1 else 2)
        if (challenge == null) {
            Text("કોણ પ્રવેશ કરે છે?", style = MaterialTheme.typography.labelLarge)
            // Role choice is locked while a challenge request or the login is in progress.
            ChoiceSegments(listOf("FATHER" to "પિતા", "MOTHER" to "માતા"), role, !sending && !loading) { role = it }
            // The 14-character cap leaves room for a full number typed with its code, such as "+91
            // 9876543210". Each edit clears the previous error.
            OutlinedTextField(mobile, { if (it.length <= 14) { mobile = it; error = "" } },
                Modifier.fillMaxWidth(), enabled = !loading && !sending, label = { Text("વ્હોટ્સએપ મોબાઈલ") },
                prefix = { Text("+91 ") }, leadingIcon = { Icon(Icons.Outlined.Phone, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, shape = RoundedCornerShape(16.dp))
            // Valid means exactly ten digits starting with 6–9 after digitsOf. For example,
            // "919876543210" becomes "9876543210" and passes, while "12345" fails.
            val clean = digitsOf(mobile); val valid = clean.matches(Regex("[6-9][0-9]{9}"))
            Button({ scope.launch {
                // The helper always resets `sending`, whether or not the call succeeds.
                startWhatsappChallenge(repo, clean, sendingState, errorState, roleState, challengeState)
            } }, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled && valid && !sending && !loading,
                shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(WaGreen, WaInk)) {
                if (sending) CircularProgressIndicator(Modifier.size(20.dp), color = WaInk, strokeWidth = 2.dp)
                else Icon(Icons.Outlined.Chat, null)
                Spacer(Modifier.width(10.dp)); Text(if (sending) "રાહ જુઓ…" else "WhatsApp થી પ્રવેશ કરો", style = MaterialTheme.typography.titleSmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(18.dp), tint = WaDeep)
                Text("પાસવર્ડની જરૂર નથી. તમારા નોંધાયેલ નંબરથી એક સંદેશ મોકલતાં જ પ્રવેશ થશે.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // This branch only runs with a non-null challenge. If "expiresAt" cannot be parsed,
            // expiry falls back to `now`, so the countdown shows 0:00.
            val value = challenge!!; val expiry = SchoolDates.instant(value.getString("expiresAt")) ?: now
            // The value is clamped at zero, so an expired challenge never shows a negative time.
            val seconds = maxOf((expiry - now) / 1000, 0)
            Text("WhatsApp ખોલીને તૈયાર સંદેશમાં Send દબાવો, પછી એપમાં પાછા આવો.",
                Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            WhatsappCodeBoxes(value.getString("code"))
            // Errors from the send options go into the same error line that the form uses.
            WhatsappSendOptions(value.getString("whatsappUrl"), digitsOf(mobile), onError = { error = it })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = WaDeep, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                // Seconds are shown as m:ss. For example, 125 s gives 125/60 = 2 and 125%60 = 5,
                // which pads to "2:05". While `loading`, a progress message replaces the
                // countdown.
                Text(if (loading) "પ્રવેશ કરી રહ્યા છીએ…" else "તમારા સંદેશની રાહ જોઈએ છીએ · ${seconds / 60}:${
                    (seconds % 60).toString().padStart(2, '0')}", color = WaDeep, style = MaterialTheme.typography.labelLarge)
            }
            Text("કોડ કે સંદેશ બીજા કોઈને મોકલશો નહીં. શાળા ક્યારેય કોડ માંગતી નથી.", Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            // Clearing `challenge` first brings the form back at once and cancels both effects
            // keyed on it. Server-side cancellation then runs with the captured `value`.
            TextButton({ challenge = null; scope.launch { cancelWhatsappChallenge(repo, value) } }, Modifier.align(Alignment.CenterHorizontally)) { Text("નવો નંબર વાપરો") }
        }
        // The error line sits below both branches, so errors from starting, polling or sending all
        // appear in one place.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    Text("માતા અને પિતાનો એક જ નંબર હોય તો WhatsApp પ્રવેશ શક્ય નથી — શાળાનો સંપર્ક કરો. પ્રવેશ આ ઉપકરણ પર સુરક્ષિત રીતે સાચવાશે.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun WhatsappSteps(active: Int) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    listOf("નંબર", "WhatsApp માં મોકલો", "પ્રવેશ").forEachIndexed { index, label ->
        val step = index + 1
        // Equal weights give each step a third of the row's width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(Modifier.size(30.dp), shape = CircleShape, color = when {
                step < active -> WaDeep
                step == active -> WaGreen
                else -> MaterialTheme.colorScheme.surfaceVariant
            }, contentColor = if (step <= active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant) {
                Box(contentAlignment = Alignment.Center) {
                    if (step < active) Icon(Icons.Outlined.Check, null, Modifier.size(16.dp)) else Text(step.toString(), style = MaterialTheme.typography.labelLarge)
                }
            }
            Text(label, color = if (step == active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun WhatsappCodeBoxes(code: String) = Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
    contentDescription = "તમારો કોડ $code"
}, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
    // Draws one box per character. `fill = false` plus the 48 dp cap keeps the boxes from
    // stretching past 48 dp on wide screens, while weight still shrinks them to fit narrow ones.
    code.forEach { char ->
        Surface(Modifier.weight(1f, fill = false).widthIn(max = 48.dp).fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .6f)) {
            Box(Modifier.heightIn(min = 52.dp).padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
                Text(char.toString(), textAlign = TextAlign.Center, softWrap = false, maxLines = 1, style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}

/**
 * Strips everything but the digits. A 12-digit result starting with "91" loses that prefix, so
 * "+91 98765-43210" becomes "9876543210". Any other length is returned as is, so "919876543210"
 * gets trimmed but "91987654321" does not.
 */
fun digitsOf(mobile: String): String {
    val digits = mobile.filter(Char::isDigit)
    return if (digits.length == 12 && digits.startsWith("91")) digits.drop(2) else digits
}
