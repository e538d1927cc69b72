package `in`.norrabex.shardul.nativeapp

import android.content.Context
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
