/*
 * A WorkManager coroutine job that syncs this device through ParentRepository, but only when
 * NativeDevices is enabled and the repository holds a cached value.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PushRegistrationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            val repository = ParentRepository.get(applicationContext)
            if (!NativeDevices.enabled(applicationContext)) return Result.success()
            if (repository.cached() != null) repository.syncDevice()
            Result.success()
        } catch (_: AccessExpired) {
            // Access has expired; finish without retrying.
            Result.success()
        } catch (_: Exception) {
            // Any other failure asks WorkManager to run the job again later.
            Result.retry()
        }
    }
}
