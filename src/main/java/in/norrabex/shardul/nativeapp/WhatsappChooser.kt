/*
 * Builds a WhatsApp send panel that opens a wa.me link in the WhatsApp app the user picks, plus a
 * copy-message fallback. installedWhatsapps probes the package manager for each known package, and
 * its result decides whether WhatsappSendOptions shows one open button or one per installed app.
 * The panel parses the link once, checks its scheme and host, and pulls out the target digits and
 * the text query parameter. Every open button goes through openWith, and the copy button puts the
 * same message on the clipboard.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** WhatsApp packages this device may have, in chooser order. */
val WhatsappApps = listOf(
    "com.whatsapp" to "WhatsApp",
    "com.whatsapp.w4b" to "WhatsApp Business",
)

/** Subset of [WhatsappApps] that is installed on this device. */
fun installedWhatsapps(context: Context): List<Pair<String, String>> =
    WhatsappApps.filter { (pkg, _) ->
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
    }

/**
 * A 10-digit number gets the +91 prefix and a space after five digits, so "0123456789" becomes
 * "+91 01234 56789". Any other length, including empty, is returned unchanged.
 */
fun spacedMobile(digits: String): String =
    if (digits.length == 10) "+91 ${digits.take(5)} ${digits.drop(5)}" else digits

/**
 * Opens WhatsApp on the account the user picks instead of guessing:
 *  - at most one WhatsApp installed → a single "Open WhatsApp" button,
 *  - more than one → one button per app, labelled,
 *  - the number to send from is always shown big.
 */
@Composable
fun WhatsappSendOptions(
    whatsappUrl: String,
    mobile: String,
    packages: List<Pair<String, String>> = installedWhatsapps(LocalContext.current),
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on whatsappUrl, so the link is parsed again only when the link itself changes.
    val uri = remember(whatsappUrl) { Uri.parse(whatsappUrl) }
    // `android.net.Uri.parse` never throws, so the link is checked by its value.
    val validUrl = uri.scheme == "https" && uri.host == "wa.me"
    val schoolNumber = uri.pathSegments.firstOrNull()?.filter { it.isDigit() } ?: ""
    // getQueryParameter returns the decoded text. A missing parameter becomes empty, which later
    // keeps the copy button disabled.
    val messageText = uri.getQueryParameter("text").orEmpty()

    // With a null package the system resolves the intent itself. A package name makes it an
    // explicit target.
    fun openWith(packageName: String?) {
        // An invalid link is reported through onError and nothing is launched.
        if (!validUrl) {
            onError("અમાન્ય WhatsApp લિંક.")
            return
        }
        // A failing startActivity, for example when no app can handle the intent, is caught and
        // reported through onError instead of crashing.
        runCatching {
            // Explicit package when one was picked, so the link opens in that app.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                packageName?.let { setPackage(it) }
            })
        }.onFailure { onError("WhatsApp ખોલી શક્યા નહીં. WhatsApp ઇન્સ્ટોલ છે કે નહીં તપાસો.") }
    }

    // Not keyed, so once set it stays true for as long as this composable stays in the
    // composition.
    var copied by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth().testTag("wa-number-hint"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("આ નંબરવાળા WhatsApp માંથી જ મોકલો", style = MaterialTheme.typography.labelLarge)
            Text(spacedMobile(mobile), style = MaterialTheme.typography.titleLarge)
        }
    }

    // Two or more apps get one labelled button each. With exactly one app, the single button
    // targets that package. With none, it passes null and the system decides.
    if (packages.size > 1) {
        Text(
            "તમારા ફોનમાં બે WhatsApp છે — ઉપરનો નંબર કયામાં ચાલે છે?",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each button gets a test tag built from its package, such as "wa-open-com.whatsapp.w4b".
        // The business package uses WaDeep with white content, and the others use WaGreen with
        // WaInk.
        packages.forEach { (pkg, label) ->
            Button(
                onClick = { openWith(pkg) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("wa-open-$pkg"),
                shape = RoundedCornerShape(16.dp),
                colors = if (pkg == "com.whatsapp.w4b")
                    ButtonDefaults.buttonColors(containerColor = WaDeep, contentColor = Color.White)
                else
                    ButtonDefaults.buttonColors(containerColor = WaGreen, contentColor = WaInk),
            ) {
                Icon(Icons.Outlined.Chat, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Text("$label માં ખોલો", style = MaterialTheme.typography.titleSmall)
            }
        }
    } else {
        Button(
            onClick = { openWith(packages.firstOrNull()?.first) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("wa-open"),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = WaGreen, contentColor = WaInk),
        ) {
            Icon(Icons.Outlined.Chat, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Text("WhatsApp ખોલો", style = MaterialTheme.typography.titleSmall)
        }
    }

    // Fallback: copy the message so it can be pasted into whichever WhatsApp holds the number.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(18.dp))
                // The school number loses a leading "91" before formatting. So "910123456789"
                // becomes "0123456789" and is shown as "+91 01234 56789".
                Text(
                    "બે WhatsApp (Dual / Clone / Second space) હોય તો: ફોન પૂછે ત્યારે ઉપરના નંબરવાળું પસંદ " +
                        "કરો. ન ખૂલે તો સંદેશ કૉપિ કરીને એ WhatsApp માં શાળાના નંબર " +
                        "${schoolNumber.removePrefix("91").let(::spacedMobile)} પર મોકલો.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Copies messageText as plain text and flips copied. The button is enabled only for a
            // valid link whose text is not blank.
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Shardul login", messageText))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth().testTag("wa-copy"),
                enabled = validUrl && messageText.isNotBlank(),
            ) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The label switches to the copied confirmation after the first successful tap.
                Text(if (copied) "સંદેશ કૉપિ થયો ✓" else "સંદેશ કૉપિ કરો")
            }
        }
    }
}
