package `in`.norrabex.shardul.nativeapp

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Decisions for the native module's once-per-day reminder surface. */
object NotificationNudge {
    private fun today(): String {
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
        // The day is fixed to Asia/Kolkata, so the once-per-day boundary does not move with the
        // device time zone.
        formatter.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        return formatter.format(Date())
    }

    fun on(context: Context): Boolean =
        NativeDevices.enabled(context) && NativeDevices.permitted(context)

    /** Due when native notifications are not active and no nudge was shown today. */
    fun due(context: Context): Boolean =
        !on(context) && NativeDevices.preferences(context).getString("nudgeDay", "") != today()

    /**
     * Storing today keeps due() false until the next Kolkata calendar day.
     */
    fun shown(context: Context) {
        NativeDevices.preferences(context).edit().putString("nudgeDay", today()).apply()
    }
}

/**
 * The once-a-day dialog asking to turn on school notifications. It waits while the portal is busy;
 * notificationRoute false keeps it hidden.
 */
@Composable
fun NotificationNudgeHost(model: ParentViewModel, busy: Boolean, notificationRoute: Boolean) {
    val context = LocalContext.current
    var due by remember { mutableStateOf(NotificationNudge.due(context)) }
    val turnOn = rememberTurnPushOn(model) {}
    if (!notificationRoute || !due || busy) return
    // Both answers, and dismissing, count as shown for today.
    val later = {
        NotificationNudge.shown(context)
        due = false
    }
    AlertDialog(
        onDismissRequest = later,
        confirmButton = {
            TextButton(
                onClick = {
                    later()
                    turnOn()
                },
                content = ComposableSingletonsNotificationNudge.turnOnLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = later, content = ComposableSingletonsNotificationNudge.laterLabel)
        },
        icon = ComposableSingletonsNotificationNudge.nudgeIcon,
        title = ComposableSingletonsNotificationNudge.nudgeTitle,
        text = ComposableSingletonsNotificationNudge.nudgeBody,
    )
}
