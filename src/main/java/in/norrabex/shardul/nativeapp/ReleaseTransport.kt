/*
 * Fetches a small JSON release description from the base URL, then downloads the file it names,
 * resuming partial files with HTTP Range requests and checking the result against its SHA-256.
 * pause() shares two volatile fields with download: activeDownload holds the call to cancel,
 * paused is polled before and during the transfer, and download's finally clears both. Failed
 * require checks delete the file, while other IOExceptions keep it for a later resume.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.json.JSONObject

class ReleaseTransport(
    private val base: String = "https://school.example/native-preview/",
    client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
) {
    /**
     * Redirects are switched off again on the client passed in, so a 3xx answer fails the status
     * checks below instead of being followed.
     */
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
    @Volatile private var activeDownload: Call? = null
    @Volatile private var paused = false

    /**
     * Only the update check gets a 20-second overall limit; the shared client sets none, leaving
     * downloads bounded by the connect and read timeouts.
     */
    fun latest(): NativeRelease = client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
        .newCall(Request.Builder().url(base + "release.json").header("Cache-Control", "no-cache").build())
        .execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update check failed")
            val source = response.body?.source() ?: throw IOException("Missing release")
            val buffer = Buffer()
            while (source.read(buffer, 8_192L) != -1L) {
                // Checked after each read of up to 8 KiB, so the buffer can pass 64 KiB by at most
                // one read before the body is rejected.
                if (buffer.size > 64L * 1024L) throw IOException("Invalid release size")
            }
            NativeRelease.parse(JSONObject(buffer.readUtf8()))
        }

    /**
     * Cancels any call in flight; the flag is also checked before the call starts and between
     * reads, and cleared when that download ends, so the next download resumes.
     */
    fun pause() { paused = true; activeDownload?.cancel() }

    private fun checksum(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    fun download(release: NativeRelease, file: File, progress: (Float) -> Unit) {
        try {
            if (paused) throw IOException("Download paused")
            // A file longer than the release cannot be a prefix of it, so it is removed and the
            // download restarts from zero.
            if (file.length() > release.bytes) file.delete()
            // A complete file is verified without any request; a hash mismatch throws
            // IllegalArgumentException, which the catch below turns into deleting the file.
            if (file.exists() && file.length() == release.bytes) {
                require(checksum(file) == release.sha256) { "APK verification failed" }
                progress(1f)
                return
            }

            val existingBytes = file.length()
            val request = Request.Builder().url(base + release.filename)
                .header("Accept-Encoding", "identity")
                .apply { if (existingBytes > 0) header("Range", "bytes=$existingBytes-") }
                .build()
            val call = client.newCall(request)
            activeDownload = call
            // The call is stored before this check, so a pause() landing either before or after
            // the assignment still stops it.
            if (paused) {
                call.cancel()
                throw IOException("Download paused")
            }

            call.execute().use { response ->
                if (response.code != 200 && response.code != 206) throw IOException("Download failed: ${response.code}")
                val encoding = response.header("Content-Encoding")
                require(encoding == null || encoding == "identity") { "Unexpected transfer encoding" }
                // A 200 means the whole file was sent, so the file is overwritten from byte 0 even
                // when a partial copy exists.
                val appending = response.code == 206
                if (appending) {
                    // For 1000 bytes on disk and a 5000-byte release, only "bytes 1000-4999/5000"
                    // is accepted.
                    val range = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(response.header("Content-Range").orEmpty())
                    val valid = range != null &&
                        range.groupValues[1].toLongOrNull() == existingBytes &&
                        range.groupValues[2].toLongOrNull() == release.bytes - 1L &&
                        range.groupValues[3].toLongOrNull() == release.bytes
                    require(valid) { "Invalid resume range" }
                }
                val body = response.body ?: throw IOException("Missing APK")
                val firstWrittenByte = if (appending) existingBytes else 0L
                require(body.contentLength() == -1L || body.contentLength() == release.bytes - firstWrittenByte) { "Incorrect APK size" }
                var written = firstWrittenByte
                var lastReportedBytes = written
                progress(written.toFloat() / release.bytes)
                var lastReportedAt = System.nanoTime()
                body.byteStream().use { input ->
                    FileOutputStream(file, appending).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (paused) throw IOException("Download paused")
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // Checked before writing, so an overlong body never reaches the file
                            // and the resulting exception deletes it.
                            require(written <= release.bytes) { "Incorrect APK size" }
                            output.write(buffer, 0, read)
                            val now = System.nanoTime()
                            if (
                                written - lastReportedBytes >= 256L * 1024L ||
                                now - lastReportedAt >= 500_000_000L ||
                                written == release.bytes
                            ) {
                                lastReportedBytes = written
                                lastReportedAt = now
                                progress(written.toFloat() / release.bytes)
                            }
                        }
                        output.fd.sync()
                    }
                }
                // An IOException rather than require, so a short body leaves the partial file in
                // place for a Range resume.
                if (written != release.bytes) throw IOException("Incomplete APK; resume available")
                require(checksum(file) == release.sha256) { "APK verification failed" }
            }
        } catch (corrupt: IllegalArgumentException) {
            // Failed require checks land here and discard the file; pauses and network errors
            // throw IOException and keep it.
            file.delete()
            throw corrupt
        } finally {
            // Cleared so a later pause() cannot cancel a finished call, and a pause stops only this
            // download, so the next one resumes.
            activeDownload = null
            paused = false
        }
    }
}
