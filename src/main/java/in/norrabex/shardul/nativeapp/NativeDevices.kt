/*
 * Keeps this phone's push state and lets the parent turn notifications on or off. NativeDevices
 * stores the switch in private preferences, checks the system permission, builds the installation
 * report and decides whether a push may be shown. rememberTurnPushOn puts the permission request
 * in front of model.configurePush. NotificationsScreen shows the current state, reads it again on
 * every resume and after every change, and links to the system settings page for this app.
 */
package `in`.norrabex.shardul.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/** This phone's side of push: the "push" switch, the system permission and the installation report. */
object NativeDevices {
    /** Holds "push" and "nudgeDay". */
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("native-devices", Context.MODE_PRIVATE)

    /** Off until the parent turns notifications on and the device registration succeeds. */
    fun enabled(context: Context): Boolean = preferences(context).getBoolean("push", false)

    /** Notifications allowed for the app, and on Android 13+ the POST_NOTIFICATIONS permission granted. */
    fun permitted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Turns push off and removes the notifications already posted. */
    fun silence(context: Context) {
        // commit() writes synchronously, so the switch already reads off before cancelAll runs and
        // before silence returns.
        preferences(context).edit().putBoolean("push", false).commit()
        // Removes every notification this app has posted.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /** Sent to /api/parent/installations on every refresh. */
    fun report(context: Context): JSONObject = JSONObject()
        .put("package", BuildConfig.APPLICATION_ID)
        .put("versionName", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("push", enabled(context) && permitted(context))

    /**
     * A message is shown only while push is on and permitted, its binding is the one stored at
     * registration, and the saved data is still usable offline.
     */
    fun canDeliver(
        enabled: Boolean,
        permitted: Boolean,
        savedAt: Long,
        storedBinding: String,
        binding: String,
        now: Long,
    ): Boolean = enabled && permitted && storedBinding.isNotBlank() && storedBinding == binding &&
        OfflinePolicy.usable(savedAt, now)
}

/** Turns push on, asking for POST_NOTIFICATIONS first on Android 13+ when it is not granted. */
@Composable
internal fun rememberTurnPushOn(model: ParentViewModel, done: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Registered during composition. If the request is denied, nothing happens and done is never
    // called.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.configurePush(true, done)
    }
    // The returned lambda is created anew on each recomposition. It checks permission when
    // clicked, not when composed.
    return {
        // permitted is also false when the app's notifications are turned off in settings, so on
        // 33+ that case goes through the request too. Below 33 there is no runtime request, and
        // configurePush runs directly.
        if (Build.VERSION.SDK_INT >= 33 && !NativeDevices.permitted(context)) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.configurePush(true, done)
        }
    }
}

@Composable
fun NotificationsScreen(model: ParentViewModel, busy: Boolean) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED.
    val online by model.online.collectAsStateWithLifecycle()
    // Read once at first composition. Later values come from the resume effect and the done
    // callbacks.
    var on by remember { mutableStateOf(NotificationNudge.on(context)) }
    // Read again on every return, e.g. from the phone's notification settings.
    LifecycleResumeEffect(busy) {
        // Runs on each resume, and again when busy changes because busy is the effect's key. This
        // keeps the shown state current after an operation finishes.
        on = NotificationNudge.on(context)
        // Nothing needs undoing on pause, but the effect block must end with onPauseOrDispose.
        onPauseOrDispose { }
    }
    // done reads the state again once configurePush reports back.
    val turnOn = rememberTurnPushOn(model) { on = NotificationNudge.on(context) }

    PageIntro(
        SchoolArea.NOTICES,
        "સૂચનાઓ",
        "શાળાની નવી સૂચના ફોન પર મેળવો",
    )
    SchoolCard {
        SchoolInfoRow(
            if (on) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff,
            "ફોન પર સૂચનાઓ",
            if (on) "ચાલુ છે. લૉક સ્ક્રીન પર ફક્ત “શાળાની નવી સૂચના” દેખાશે." else "બંધ છે.",
            SchoolArea.NOTICES,
        )
        // The label and icon flip with on: while notifications are on, the action offers to turn
        // them off.
        FormAction(
            if (on) "સૂચનાઓ બંધ કરો" else "સૂચનાઓ ચાલુ કરો",
            if (on) Icons.Outlined.NotificationsOff else Icons.Outlined.NotificationsActive,
            busy,
            online,
            {
                // Turning off calls configurePush directly. Turning on goes through turnOn, so the
                // permission is checked first.
                if (on) model.configurePush(false) { on = NotificationNudge.on(context) } else turnOn()
            },
        )
        // Opens the system notification settings for this app. FLAG_ACTIVITY_NEW_TASK allows the
        // start even when the context is not an Activity.
        OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsNativeDevices.notificationSettingsLabel,
        )
    }
}
