/*
 * Checks a downloaded update package against the running app and builds the update screens around
 * a view model's state. UpdateScreen renders vm.state (text, busy, progress, release, file,
 * bytesPerSecond) and sends button presses to vm.check, vm.download and vm.pause. Once a file
 * exists, it offers an install handler. That handler first makes sure the app may install
 * packages, opening the unknown-sources settings page if not, then runs verifyNativePackage and
 * passes the file to the system installer through a FileProvider URI. Both activity results only
 * post a message back into the view model, and UpdateRequiredScreen shows the same screen
 * full-size beneath a notice.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * Success is a normal return; any failure throws IllegalArgumentException, either from
 * requireNotNull when the archive cannot be parsed or from either require. The package name must
 * match, the archive's version code must equal release.build and be strictly above the installed
 * code, and versionName must equal release.version. For example, with installed 48 and
 * release.build 49, an archive coded 49 passes, while one coded 48 fails.
 */
fun verifyNativePackage(context: Context, file: File, release: NativeRelease) {
    // The same flag is used for both lookups, so the archive and the installed app expose signers
    // through the same field for the comparison below.
    val pmFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val packageManager = context.packageManager
    val downloaded = requireNotNull(
        packageManager.getPackageArchiveInfo(file.absolutePath, pmFlags),
    )
    val installed = packageManager.getPackageInfo(context.packageName, pmFlags)
    // On API 28 and later this reads longVersionCode; older versions widen the int versionCode, so
    // all comparisons are Long against release.build.toLong().
    val downloadedVersion = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        true -> downloaded.longVersionCode
        else -> @Suppress("DEPRECATION") downloaded.versionCode.toLong()
    }
    val installedVersion = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        true -> installed.longVersionCode
        else -> @Suppress("DEPRECATION") installed.versionCode.toLong()
    }
    require(
        downloaded.packageName == context.packageName &&
            downloadedVersion == release.build.toLong() &&
            downloadedVersion > installedVersion &&
            downloaded.versionName == release.version,
    )
    // signingInfo can be null, so both signer values are nullable and are checked before use.
    val installedSigners = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        true -> installed.signingInfo?.apkContentsSigners
        else -> @Suppress("DEPRECATION") installed.signatures
    }
    val downloadedSigners = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        true -> downloaded.signingInfo?.apkContentsSigners
        else -> @Suppress("DEPRECATION") downloaded.signatures
    }
    // Comparing as sets ignores order and duplicates. A null or empty list on either side fails,
    // so two empty lists never count as a match.
    require(
        installedSigners != null &&
            installedSigners.isNotEmpty() &&
            downloadedSigners != null &&
            downloadedSigners.isNotEmpty() &&
            installedSigners.toSet() == downloadedSigners.toSet(),
    ) { "Unexpected signing certificate" }
}

@Composable
fun UpdateScreen(vm: UpdateViewModel) {
    val context = LocalContext.current
    val state = vm.state
    // Keyed on vm, the callback stays the same across recompositions. The result code is not
    // inspected, so every return from the installer posts the same message.
    val installer = remember(vm) {
        { _: ActivityResult ->
            vm.message("ઇન્સ્ટોલ રદ કર્યું હોય તો હાલની એપ ચાલુ રહેશે. ફરી ઇન્સ્ટોલ કરી શકો છો.")
        }
    }
    val installerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        installer,
    )
    // This runs on any return from the unknown-sources settings page, whether or not permission
    // was granted; the next install press checks again.
    val settings = remember(vm) {
        { _: ActivityResult ->
            vm.message("હવે નીચેના ઇન્સ્ટોલ બટનથી આગળ વધો.")
        }
    }
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        settings,
    )

    PageIntro(
        area = SchoolArea.FAMILY,
        title = "એપ અપડેટ",
        subtitle = "હાલનું વર્ઝન 0.13.16 · build 48",
    )
    SchoolCard {
        Text(state.text)
        // The bar is determinate when progress is known and indeterminate while busy without it.
        if (state.busy) {
            state.progress?.let {
                // The lambda reads progress at draw time. The non-null assertion holds because it
                // sits inside the let on a non-null progress, and state is the key.
                val currentProgress = remember(state) { { state.progress!! } }
                LinearProgressIndicator(progress = currentProgress, modifier = Modifier.fillMaxWidth())
            } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.release?.let { release ->
            state.progress?.let { progress ->
                val mega = release.bytes * progress / 1_048_576.0
                val total = release.bytes / 1_048_576.0
                Text(
                    String.format(Locale.US, "%.1f / %.1f MB · %d%%", mega, total, (progress * 100).toInt()),
                )
                // The speed appears only while busy and positive; 153600 bytes per second shows as
                // "150 KB/s".
                if (state.busy && state.bytesPerSecond > 0) {
                    Text(
                        String.format(Locale.US, "%.0f KB/s", state.bytesPerSecond / 1024.0),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text("ઉપલબ્ધ: ${release.version}")
            if (release.notes.isNotEmpty()) {
                Text("આ આવૃત્તિમાં નવું", style = MaterialTheme.typography.titleMedium)
                release.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            }
        }
        // Pause is offered only during a download with known progress.
        if (state.busy && state.progress != null) {
            OutlinedButton(onClick = remember(vm) { vm::pause }) { Text("થોભાવો") }
        }
        OutlinedButton(
            onClick = remember(vm) { { vm.check(true) } },
            enabled = !state.busy,
        ) { Text("ફરી ચકાસો") }
        // VERSION_CODE must match the build shown in the subtitle. Only a newer release without a finished
        // file offers download.
        if (state.release != null && state.release!!.build > BuildConfig.VERSION_CODE && state.file == null) {
            Button(onClick = remember(vm) { vm::download }, enabled = !state.busy) {
                Icon(Icons.Outlined.SystemUpdate, null)
                // Any nonzero progress switches the label to the resume text.
                Text(
                    if ((state.progress ?: 0f) > 0f) "ડાઉનલોડ ફરી ચાલુ કરો" else "અપડેટ ડાઉનલોડ કરો",
                )
            }
        }
        if (state.file != null) {
            // state is a key, so the handler is rebuilt whenever file or release change.
            val install = remember(context, settingsLauncher, state, installerLauncher, vm) {
                {
                    // Any exception from the permission check, verification, FileProvider or
                    // launch becomes one message. A failed signature or version check therefore
                    // blocks the install without saying which check failed.
                    try {
                        // Below API 26 there is no per-app install permission, so installing is
                        // treated as allowed.
                        val unknownSourceAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                            context.packageManager.canRequestPackageInstalls()
                        if (unknownSourceAllowed.not()) {
                            // This opens settings instead of installing; the user must press
                            // install again after returning.
                            settingsLauncher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        } else {
                            val file = checkNotNull(state.file)
                            verifyNativePackage(context, file, checkNotNull(state.release))
                            // The authority must match a FileProvider declared for the package
                            // with a path covering the file. Otherwise getUriForFile throws, and
                            // the catch below handles it.
                            val apkUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.updates",
                                file,
                            )
                            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content
                            // URI, and EXTRA_RETURN_RESULT sends its outcome back to
                            // installerLauncher.
                            @Suppress("DEPRECATION")
                            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setData(apkUri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                            installerLauncher.launch(intent)
                        }
                    } catch (_: Exception) {
                        vm.message("ઇન્સ્ટોલ શરૂ થયું નથી. ફરી ડાઉનલોડ કરીને પ્રયાસ કરો.")
                    }
                }
            }
            // The button is disabled while busy, so an install cannot start during a check or
            // download.
            Button(
                onClick = install,
                enabled = !state.busy,
            ) { Text("અપડેટ ઇન્સ્ટોલ કરો") }
        }
        Text(
            "Android પૂછે ત્યારે ફક્ત Shardul માટે ‘Allow from this source’ મંજૂર કરો. " +
                "WhatsApp અથવા File Manager ને પરવાનગી આપવાની જરૂર નથી. Android ની ઇન્સ્ટોલ પુષ્ટિ જરૂરી છે.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun UpdateRequiredScreen(vm: UpdateViewModel) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The column scrolls because the notice plus the whole update screen can exceed the window
        // height, and the test tag lets UI tests find this screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("update-required"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                ComposableSingletonsNativeUpdates.updateRequiredNotice()
            }
            // Using the same view model gives this screen the same state and actions as the normal
            // update screen.
            UpdateScreen(vm)
        }
    }
}
