/*
 * Checks the periodic sync worker. Sign-in schedules it under one unique name with a network
 * constraint. A run either retries, or on expired access succeeds and wipes the cache.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.school.SchoolServer

class BackgroundSyncJobTest : JobTest() {
    @Test fun afterSignInTheUniquePeriodicSyncRefreshesTheSnapshotOnANetwork() {
        signIn()
        open()
        waitFor("રાજેશ")
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("parent-native-sync").get() }
        until { work().isNotEmpty() }
        val info = work().single()
        // Fifteen minutes is the shortest period WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        SchoolServer.withState { it.getJSONArray("notices").put(JSONObject().put("id", "n-new").put("title", "નવી સૂચના")
            .put("body", "વિગત").put("publishedAt", "2099-01-01T00:00:00.000Z").put("readBy", JSONObject())) }

        // The test driver marks the constraints and the period as met, so the scheduled run starts
        // now instead of after fifteen minutes. Polling the cache for the new notice id then
        // proves the run refreshed the snapshot.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(info.id); setPeriodDelayMet(info.id) }
        until { runBlocking { ParentRepository.get(app).cached() }.toString().contains("n-new") }
    }

    @Test fun expiredAccessEndsWithoutRetryAndOtherFailuresRetry() {
        signIn()
        val worker = TestListenableWorkerBuilder<SchoolSyncWorker>(app).build()
        // Removing eligibility makes the refresh fail for a reason other than expired access. The
        // worker therefore asks for a retry and keeps the cache.
        SchoolServer.withState { it.remove("eligibility") }
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
        assertNotNull(runBlocking { ParentRepository.get(app).cached() })

        SchoolServer.expireSessions()
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertNull("expired access wipes", runBlocking { ParentRepository.get(app).cached() })
    }
}
