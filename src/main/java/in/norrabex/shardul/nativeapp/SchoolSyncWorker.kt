/*
 * Runs as a background job that refreshes the parent data only when a cached copy already exists.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SchoolSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = ParentRepository.get(applicationContext)
        val cached = repo.cached()
        if (cached == null) return Result.success()
        return try {
            repo.refresh()
            Result.success()
        } catch (expired: AccessExpired) {
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
