/*
 * Resets cookies and web storage for a staff workspace, gated by leases from a shared ownership
 * tracker, with one mutex serializing every reset. A caller reserves a lease, then prepare wipes
 * cookies and storage and may store one cookie for the workspace origin. Release or invalidate
 * schedules a main-thread wipe that runs only if the ownership tracker still allows clearing for
 * that generation. Ownership is rechecked after suspending platform calls because a newer
 * reservation can arrive meanwhile.
 */
package `in`.norrabex.shardul.nativeapp

import android.webkit.CookieManager
import android.webkit.WebStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/**
 * Owns the WebView and CookieManager trust boundary.
 */
internal object StaffWebSessionCoordinator {
    private val ownership = StaffWebOwnership()
    private val operations = Mutex()
    /**
     * Main.immediate runs launched work inline when already on the main thread; SupervisorJob
     * keeps one failed clear from cancelling later ones.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun reserve(owner: String, mode: StaffWorkspaceMode): StaffWebLease = ownership.reserve(owner, mode)

    fun current(lease: StaffWebLease): Boolean = ownership.current(lease)

    /**
     * Returns false if the lease stops being current at any check or the platform rejects the
     * cookie; a null cookie counts as stored.
     */
    suspend fun prepare(lease: StaffWebLease, cookie: String?): Boolean {
        operations.withLock {
            if (!ownership.current(lease)) return false
            val cookies = CookieManager.getInstance()
            cookies.setAcceptCookie(true)
            cookies.removeAll()
            WebStorage.getInstance().deleteAllData()
            if (!ownership.current(lease)) return false
            val stored = cookie?.let {
                setCookie(cookies, StaffWorkspacePolicy.origin.toString(), it)
            } ?: true
            cookies.flush()
            return stored && ownership.current(lease)
        }
    }

    fun release(lease: StaffWebLease) {
        // A null result from release schedules no clear.
        ownership.release(lease)?.let(::clearWhenStillInvalid)
    }

    fun invalidate() {
        clearWhenStillInvalid(ownership.invalidate())
    }

    private fun clearWhenStillInvalid(generation: Long) {
        mainScope.launch {
            operations.withLock {
                if (!ownership.mayClear(generation)) return@withLock
                val cookies = CookieManager.getInstance()
                cookies.removeAll()
                WebStorage.getInstance().deleteAllData()
                // Only stop accepting cookies if no newer owner arrived
                // while the platform clears ran.
                if (ownership.mayClear(generation)) {
                    cookies.setAcceptCookie(false)
                }
                cookies.flush()
            }
        }
    }

    /**
     * Turns the removal callback into a suspension, resuming only while the waiting coroutine is
     * still active.
     */
    private suspend fun CookieManager.removeAll() = suspendCancellableCoroutine<Unit> { continuation ->
        removeAllCookies { if (continuation.isActive) continuation.resume(Unit) }
    }

    private suspend fun setCookie(manager: CookieManager, url: String, cookie: String): Boolean =
        suspendCancellableCoroutine { continuation ->
            manager.setCookie(url, cookie) { stored -> if (continuation.isActive) continuation.resume(stored) }
        }
}
