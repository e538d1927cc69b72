/*
 * Tests SchoolTransport against a MockWebServer. The cases cover which API paths it refuses, and
 * how error statuses map to SchoolError, AccessExpired or IOException. They also cover the type,
 * size and shape checks on vCard and image answers. The constructor's callback increments expired,
 * so tests can count how often a 401 triggers it.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SchoolTransportRulesTest {
    private val server = MockWebServer()
    private var expired = 0
    private val transport by lazy { SchoolTransport(server.url("/"), OkHttpClient()) { expired++ } }

    @After
    fun tearDown() = server.shutdown()

    private fun answer(code: Int, body: String = "", type: String? = null) = server.enqueue(
        MockResponse().setResponseCode(code).setBody(body).apply { if (type != null) setHeader("Content-Type", type) },
    )

    @Test
    fun requestStaysUnderApiAndCarriesTheServersErrorCode() {
        // None of these reach the server: the next request taken below is the POST that got the
        // 409.
        listOf("/login", "/api/../login", "/api/x?u=https://evil.example", "api/parent")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { transport.request(it) } }
        answer(409, """{"error":"બદલાયું","code":"FAMILY_RESPONSE_CHANGED"}""")
        val error = assertThrows(SchoolError::class.java) { transport.request("/api/parent/activities", "POST", "{}".toRequestBody()) }
        assertEquals(listOf(409, "બદલાયું", "FAMILY_RESPONSE_CHANGED"), listOf(error.status, error.message, error.code))
        val sent = server.takeRequest()
        assertEquals(server.url("/").toString().trimEnd('/'), sent.getHeader("Origin"))
        answer(500, "<html>")
        // The exact class is compared, so an HTML 500 yields a plain IOException rather than a
        // typed error.
        assertEquals(IOException::class.java, assertThrows(IOException::class.java) { transport.request("/api/parent") }.javaClass)
        answer(200, "x".repeat(4 * 1024 * 1024 + 1))
        assertThrows(IOException::class.java) { transport.request("/api/parent") }
        // Refused paths, server errors and oversized bodies never count as expired access.
        assertEquals(0, expired)
    }

    @Test
    fun expiredAccessWipesOnEveryCall() {
        // The image/jpeg type lets the image calls pass their type check, so each 401 alone
        // decides the outcome; all four calls invoke the callback.
        repeat(4) { answer(401, """{"error":"x"}""", "image/jpeg") }
        assertThrows(AccessExpired::class.java) { transport.request("/api/parent") }
        assertThrows(AccessExpired::class.java) { transport.photo("c1") }
        assertThrows(AccessExpired::class.java) { transport.contacts() }
        assertThrows(AccessExpired::class.java) { transport.questionImage("q1") }
        assertEquals(4, expired)
    }

    @Test
    fun contactsMustBeANonEmptyVcardUnderFourMegabytes() {
        answer(200, "BEGIN:VCARD\r\nEND:VCARD", "text/vcard; charset=utf-8")
        assertArrayEquals("BEGIN:VCARD\r\nEND:VCARD".toByteArray(), transport.contacts("en"))
        assertEquals("/api/parent/contacts?lang=en", server.takeRequest().path)
        answer(200, "BEGIN:VCARD", "text/vcard")
        transport.contacts("fr")
        // An unsupported language is left off the query rather than sent.
        assertEquals("/api/parent/contacts", server.takeRequest().path)
        answer(200, "BEGIN:VCARD", "text/plain")
        answer(200, "", "text/vcard")
        answer(200, "NAME:x", "text/vcard")
        answer(200, "BEGIN:VCARD" + "x".repeat(4 * 1024 * 1024), "text/vcard")
        // In order: wrong content type, empty body, a body not starting with BEGIN:VCARD, and one
        // over 4 MiB.
        repeat(4) { assertThrows(IOException::class.java) { transport.contacts() } }
        answer(503)
        assertEquals(503, assertThrows(SchoolError::class.java) { transport.contacts() }.status)
    }

    @Test
    fun imagesAreMissingOn404AndRefusedForWrongTypeOrSize() {
        answer(200, "jpg", "image/jpeg")
        assertArrayEquals("jpg".toByteArray(), transport.photo(null, "g 1"))
        // A null child id with a guardian id queries by guardianId, with the space
        // percent-encoded.
        assertEquals("/api/parent/photo?guardianId=g%201", server.takeRequest().path)
        answer(404)
        assertNull(transport.photo("c1"))
        answer(200, "png", "image/png")
        // Photos accept only image/jpeg up to 1 MiB; post images accept webp while question images
        // refuse gif.
        assertThrows(IOException::class.java) { transport.photo("c1") }
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1024 * 1024 + 1))).setHeader("Content-Type", "image/jpeg"))
        assertThrows(IOException::class.java) { transport.photo("c1") }
        answer(200, "webp", "image/webp")
        assertArrayEquals("webp".toByteArray(), transport.postImage("p_1-a"))
        answer(200, "gif", "image/gif")
        assertThrows(IOException::class.java) { transport.questionImage("q1") }
        // Ids with dots or slashes, over 64 characters, or empty are refused with
        // IllegalArgumentException; p_1-a shows that letters, digits, underscore and hyphen pass.
        listOf("../x", "a/b", "a".repeat(65), "").forEach { id ->
            assertThrows(id, IllegalArgumentException::class.java) { transport.postImage(id) }
            assertThrows(id, IllegalArgumentException::class.java) { transport.questionImage(id) }
        }
    }
}
