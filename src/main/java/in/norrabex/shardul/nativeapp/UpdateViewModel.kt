/*
 * Runs the in-app update flow. check fetches the latest release on the IO dispatcher, compares its
 * build with BuildConfig.VERSION_CODE and publishes an UpdateState for Compose to observe.
 * download saves that release to a file under filesDir/updates, reporting progress and speed, and
 * keeps the file only if verifyNativePackage does not throw. pause and onCleared reach the running
 * download through downloadTransport, which is set only while a download is in progress. While
 * state.busy is true, both check and download return early.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    var state by mutableStateOf(UpdateState())
        private set
    /**
     * Time of the last successful check, in milliseconds; a failed check leaves it unchanged, so
     * the next call can retry at once.
     */
    private var lastCheck = 0L
    private var downloadTransport: ReleaseTransport? = null
    /**
     * Lets the failure branch tell a user pause apart from a broken connection.
     */
    private var pauseRequested = false

    init {
        check(force = true)
    }

    /**
     * The name carries both build and sha256, so a partial file from another release never
     * matches. The directory is created on each call.
     */
    private fun target(release: NativeRelease): File {
        val directory = File(getApplication<Application>().filesDir, "updates").apply { mkdirs() }
        return File(directory, "update-${release.build}-${release.sha256}.apk")
    }

    /**
     * The default interval is 6 × 60 × 60,000 = 21,600,000 ms, which is six hours. The call is
     * skipped while busy, or when not forced and less than that interval has passed since the last
     * success.
     */
    fun check(force: Boolean = false, interval: Long = 6 * 60 * 60_000L) {
        if (state.busy || !force && System.currentTimeMillis() - lastCheck < interval) return
        viewModelScope.launch {
            state = state.copy(busy = true, progress = null, text = "")
            try {
                val release = withContext(Dispatchers.IO) { ReleaseTransport().latest() }
                val existing = target(release).length()
                // For example, 30,000,000 of 60,000,000 bytes already on disk gives 0.5. An empty
                // or oversized file gives null.
                val progress = existing.takeIf { it > 0 && it <= release.bytes }?.let { it.toFloat() / release.bytes }
                state = UpdateState(
                    release = release,
                    progress = progress,
                    // A verified download of the same release stays ready to install.
                    file = state.file?.takeIf { it == target(release) },
                    text = if (release.build <= BuildConfig.VERSION_CODE) "તમારી એપ નવીનતમ છે." else "નવું વર્ઝન ઉપલબ્ધ છે.",
                )
                lastCheck = System.currentTimeMillis()
            } catch (_: Exception) {
                state = state.copy(busy = false, text = "અપડેટ તપાસી શકાયું નથી. ઇન્ટરનેટ જોડીને ફરી પ્રયાસ કરો.")
            }
        }
    }

    fun download() {
        val release = state.release ?: return
        if (state.busy || release.build <= BuildConfig.VERSION_CODE) return
        val target = target(release)
        val transport = ReleaseTransport()
        downloadTransport = transport
        pauseRequested = false
        viewModelScope.launch {
            // Starts the bar from bytes already on disk, so a resumed download shows where it
            // stopped.
            state = state.copy(busy = true, progress = target.length().toFloat() / release.bytes, text = "ડાઉનલોડ થઈ રહ્યું છે…", file = null, bytesPerSecond = 0L)
            try {
                withContext(Dispatchers.IO) {
                    // Remove every other file in the updates directory before downloading.
                    target.parentFile?.listFiles()?.filterNot { it == target }?.forEach { it.delete() }
                    var lastBytes = target.length()
                    var lastTime = System.nanoTime()
                    transport.download(release, target) { fraction ->
                        val downloaded = (release.bytes * fraction).toLong()
                        val now = System.nanoTime()
                        val speed = if (now - lastTime > 100_000_000 && downloaded >= lastBytes)
                            ((downloaded - lastBytes) * 1_000_000_000.0 / (now - lastTime)).toLong() else 0L
                        if (now - lastTime > 100_000_000) {
                            lastBytes = downloaded
                            lastTime = now
                        }
                        // The callback runs on the IO dispatcher, so the state change is posted
                        // back through viewModelScope.
                        viewModelScope.launch {
                            state = state.copy(progress = fraction, bytesPerSecond = speed.takeIf { it > 0 } ?: state.bytesPerSecond)
                        }
                    }
                    try {
                        verifyNativePackage(getApplication(), target, release)
                    } catch (exception: Exception) {
                        target.delete()
                        throw exception
                    }
                }
                state = state.copy(busy = false, progress = null, file = target, text = "અધિકૃત અપડેટ ચકાસાયું. Android પર ઇન્સ્ટોલ કરવાની પુષ્ટિ કરો.", bytesPerSecond = 0L)
            } catch (_: Exception) {
                // Clamped to release.bytes so the progress never exceeds 1.
                val partial = target.length().coerceAtMost(release.bytes)
                state = state.copy(
                    busy = false,
                    progress = partial.takeIf { it > 0L }?.let { it.toFloat() / release.bytes },
                    file = null,
                    text = when {
                        partial > 0L && pauseRequested -> "ડાઉનલોડ રોક્યું છે. ચાલુ કરશો ત્યારે અહીંથી આગળ વધશે."
                        partial > 0L -> "જોડાણ અટક્યું. ડાઉનલોડ સાચવ્યું છે; ફરી ચાલુ કરો."
                        else -> "ડાઉનલોડ અથવા સુરક્ષા ચકાસણી નિષ્ફળ. ફરી પ્રયાસ કરો; હાલની એપ ચાલુ રહેશે."
                    },
                    bytesPerSecond = 0L,
                )
            } finally {
                downloadTransport = null
            }
        }
    }

    fun pause() {
        // Set before pausing so the catch block picks the paused message.
        pauseRequested = true
        downloadTransport?.pause()
    }

    override fun onCleared() {
        downloadTransport?.pause()
        super.onCleared()
    }

    /**
     * True only when the release is newer and its minimumBuild is above the installed build. A
     * null release gives false.
     */
    val required: Boolean get() = state.release?.let { it.minimumBuild > BuildConfig.VERSION_CODE && it.build > BuildConfig.VERSION_CODE } == true
    fun message(text: String) { state = state.copy(text = text) }
}
