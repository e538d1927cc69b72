/*
 * Runs as WorkManager work for an incoming push. It checks the binding and expiry in the input
 * data, asks ParentRepository whether this device still accepts pushes for that binding, and then
 * posts one fixed notification. familyRsvp picks the notification id, the extra that tells
 * MainActivity what to open, and the PendingIntent request code. Each kind therefore replaces only
 * its own earlier notification. The foreground notification uses a third id, 3.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

/**
 * Shows one generic notification for a school push. The message itself carries no details: the
 * notification only says there is something new, and tapping it opens notices, or events for a
 * family RSVP.
 */
class PushDeliveryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing binding ends the work as success, so WorkManager does not retry it. A missing
        // expires reads as 0, which is already past, so that work is dropped as well.
        val binding = inputData.getString("binding") ?: return Result.success()
        // A delivery past its hour is dropped, as is one this device no longer accepts.
        if (System.currentTimeMillis() > inputData.getLong("expires", 0L)) return Result.success()
        if (!ParentRepository.get(applicationContext).pushAllowed(binding)) return Result.success()
        // Defaults to false, so work without the flag opens notices.
        val familyRsvp = inputData.getBoolean("familyRsvp", false)
        // Uses id 2 for family RSVP and 1 otherwise. A later push of the same kind replaces the
        // one already shown.
        NotificationManagerCompat.from(applicationContext)
            .notify(if (familyRsvp) 2 else 1, notification(familyRsvp))
        return Result.success()
    }

    /** Expedited work needs this before Android 12. */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        ForegroundInfo(3, notification(inputData.getBoolean("familyRsvp", false)))

    private fun notification(familyRsvp: Boolean): Notification {
        val context = applicationContext
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not duplicate it, so this runs on every
            // build.
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannel("school-updates", "શાળાની સૂચનાઓ", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        val open = Intent(context, MainActivity::class.java)
            .putExtra(if (familyRsvp) "open_events" else "open_notices", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Separate request codes keep the two PendingIntents apart. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing one.
        val tap = PendingIntent.getActivity(
            context,
            if (familyRsvp) 2 else 1,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setAutoCancel removes the notification once it is tapped.
        return NotificationCompat.Builder(context, "school-updates")
            .setSmallIcon(R.drawable.ic_school_notification)
            .setContentTitle("શાળાની નવી સૂચના")
            .setContentText("વિગતો જોવા એપ ખોલો.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
    }
}
