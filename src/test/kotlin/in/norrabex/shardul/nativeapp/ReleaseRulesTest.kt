/*
 * Tests the preview-release manifest parser and the download transport against a MockWebServer. A
 * 1,000-byte fake APK and its lowercase SHA-256 hex describe the release; json() builds a manifest
 * that passes parse, and each case bends one field. Download tests start from a missing temp file
 * or seed it with bytes. They then check what the transport leaves on disk: appended, rewritten,
 * kept short for resume, or deleted.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ReleaseRulesTest {
    private val server = MockWebServer()
    private val apk = ByteArray(1_000) { (it * 7).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val release = NativeRelease("1.2.3", 60, "shardul-native-preview-1.2.3.apk", sha, apk.size.toLong())
    /**
     * Created to get a unique path, then deleted so downloads start from no file.
     */
    private val file = File.createTempFile("release", ".apk").apply { delete() }
    /**
     * Lazy, so the server is only addressed once a test uses the transport.
     */
    private val transport by lazy { ReleaseTransport(server.url("/native-preview/").toString()) }

    @After
    fun tearDown() {
        server.shutdown()
        file.delete()
    }

    private fun json(change: JSONObject.() -> Unit = {}) = JSONObject()
        .put("package", "in.norrabex.shardul.nativepreview").put("channel", "native-preview")
        .put("version", "1.2.3").put("filename", "shardul-native-preview-1.2.3.apk").put("sha256", sha)
        .put("versionCode", 999_999).put("bytes", 100L * 1024 * 1024).apply(change)

    @Test
    fun parseRefusesAnyFieldOutsideTheContract() {
        assertEquals(999_999, NativeRelease.parse(json()).build)
        listOf<JSONObject.() -> Unit>(
            { put("package", "in.norrabex.shardul.nativeapp") },
            { put("channel", "stable") },
            { put("version", "1.2").put("filename", "shardul-native-preview-1.2.apk") },
            { put("filename", "shardul-native-preview-1.2.4.apk") },
            { put("sha256", sha.uppercase()) },
            { put("sha256", sha.drop(1)) },
            { put("versionCode", 0) },
            { put("versionCode", 1_000_000) },
            { put("bytes", 0) },
            { put("bytes", 100L * 1024 * 1024 + 1) },
            { remove("sha256") },
        ).forEach { change -> assertThrows(Exception::class.java) { NativeRelease.parse(json(change)) } }
    }

    @Test
    fun parseKeepsEightNotesCutTo300AndClampsMinimumBuild() {
        val notes = JSONArray(listOf("a", 5, " ", "n".repeat(301), "b", "c", "d", "e", "f", "g"))
        val parsed = NativeRelease.parse(json { put("notesGu", notes).put("versionCode", 50).put("minimumBuild", 99) })
        // Only the first eight entries are read (a, 5, the blank, the long note, then b to e). The
        // number and the blank are dropped and the long note is cut to 300, leaving six.
        assertEquals(listOf("a", "n".repeat(300), "b", "c", "d", "e"), parsed.notes)
        // A minimumBuild above versionCode is clamped down to it; a negative or absent value gives
        // 0.
        assertEquals(50, parsed.minimumBuild)
        assertEquals(0, NativeRelease.parse(json { put("minimumBuild", -4) }).minimumBuild)
        assertEquals(0, NativeRelease.parse(json()).minimumBuild)
    }

    @Test
    fun latestRefusesFailedAndOversizedAnswers() {
        server.enqueue(MockResponse().setBody(json { put("versionCode", 60) }.toString()))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody(json().toString() + " ".repeat(70 * 1024)))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"))
        assertEquals(60, transport.latest().build)
        assertEquals("/native-preview/release.json", server.takeRequest().path)
        // The 503, the body padded by 70 KiB and the 302 each throw, so the redirect is not
        // followed.
        repeat(3) { assertThrows(IOException::class.java) { transport.latest() } }
    }

    @Test
    fun resumeSendsRangeAndAppendsOnlyTheMatchingContentRange() {
        file.writeBytes(apk.copyOfRange(0, 400))
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 400-999/1000").setBody(Buffer().write(apk, 400, 600)))
        transport.download(release, file) {}
        // The 400 bytes already on disk make the request resume at offset 400.
        assertEquals("bytes=400-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(apk, file.readBytes())

        file.writeBytes(apk.copyOfRange(0, 400))
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-999/1000").setBody(Buffer().write(apk)))
        // A Content-Range starting at 0 does not match the 400-byte resume offset, so the answer
        // is refused and the partial file removed.
        assertThrows(IllegalArgumentException::class.java) { transport.download(release, file) {} }
        assertFalse("a bad range discards the partial file", file.exists())

        file.writeBytes(ByteArray(400))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        transport.download(release, file) {}
        assertArrayEquals("a 200 rewrites from zero", apk, file.readBytes())
    }

    @Test
    fun sizeChecksDiscardExcessButKeepShortDownloadsForResume() {
        server.enqueue(MockResponse().setBody(Buffer().write(apk).writeByte(1)))
        // One byte past the declared 1,000 is refused, whether the length comes from a header or,
        // below, from 256-byte chunks with no length.
        assertThrows(IllegalArgumentException::class.java) { transport.download(release, file) {} }
        assertFalse(file.exists())

        server.enqueue(MockResponse().setChunkedBody(Buffer().write(apk).writeByte(1), 256))
        assertThrows(IllegalArgumentException::class.java) { transport.download(release, file) {} }
        assertFalse(file.exists())

        server.enqueue(MockResponse().setChunkedBody(Buffer().write(apk, 0, 300), 256))
        // A stream ending at 300 bytes throws IOException but leaves those bytes on disk for a
        // later Range request.
        assertThrows(IOException::class.java) { transport.download(release, file) {} }
        assertEquals(300L, file.length())

        server.enqueue(MockResponse().setBody(Buffer().write(apk)).setHeader("Content-Encoding", "gzip"))
        // The gzip header alone is refused, though the body is the real APK.
        assertThrows(IllegalArgumentException::class.java) { transport.download(release, file) {} }
        assertFalse(file.exists())
    }

    @Test
    fun checksumMismatchDiscardsTheFileAndAVerifiedFileIsNotFetchedAgain() {
        val wrong = apk.copyOf().also { it[0] = 9 }
        server.enqueue(MockResponse().setBody(Buffer().write(wrong)))
        assertThrows(IllegalArgumentException::class.java) { transport.download(release, file) {} }
        assertFalse(file.exists())

        file.writeBytes(apk)
        var progress = 0f
        transport.download(release, file) { progress = it }
        // A file already matching the hash reports full progress without a request, so the count
        // stays at the one earlier download.
        assertEquals(1f, progress)
        assertEquals(1, server.requestCount)

        val paused = ReleaseTransport(server.url("/native-preview/").toString()).apply { pause() }
        file.delete()
        assertThrows(IOException::class.java) { paused.download(release, file) {} }
        assertEquals("a paused transport sends nothing", 1, server.requestCount)
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // After the one failed paused call, the next call on the same transport downloads with no
        // explicit resume.
        paused.download(release, file) {}
        assertArrayEquals("the same transport downloads again after a pause", apk, file.readBytes())
    }
}
