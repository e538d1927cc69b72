/*
 * Wraps an HTTP client bound to one school origin to fetch contacts as vCard, photos, post and
 * question images, and JSON API responses. Each call runs synchronously on the caller's thread. A
 * 401 calls onExpired and then throws AccessExpired, and other failing statuses become
 * SchoolError. Bodies are read in 8192-byte chunks into a Buffer, and the read fails with
 * IOException once a per-endpoint size cap is passed. The image methods return null on 404.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.Buffer

import org.json.JSONObject

class SchoolTransport(
    private val origin: HttpUrl,
    client: OkHttpClient,
    private val onExpired: () -> Unit,
) {
    /**
     * Copies the given client with redirects off, so a 3xx reply is never followed and reaches the
     * status checks below as a non-success code.
     */
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false).build()

    @Throws(IOException::class)
    fun contacts(lang: String = "gu"): ByteArray {
        // Only the exact value "en" adds ?lang=en; any other lang, including the default "gu",
        // requests the plain path.
        val path = if (lang == "en") "/api/parent/contacts" + "?lang=en" else "/api/parent/contacts"
        val request = Request.Builder().url(origin.resolve(path)!!)
            .header("Accept", "text/vcard").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) { onExpired(); throw AccessExpired() }
            if (!response.isSuccessful) throw SchoolError(response.code, "સંપર્કો મળ્યા નથી. ફરી પ્રયાસ કરો.")
            // Parameters after ';' are stripped, so "text/vcard; charset=utf-8" passes; a missing
            // body or content type fails this check.
            if (response.body?.contentType()?.toString()?.substringBefore(';') != "text/vcard") throw IOException("Invalid contact file")
            val buffer = Buffer()
            val source = response.body!!.source()
            // The cap is 4 shl 20 = 4,194,304 bytes, checked after each read, so the buffer can
            // exceed it by up to one 8192-byte chunk before failing.
            while (source.read(buffer, 8192) != -1L) if (buffer.size > (4L shl 20)) throw IOException("Contact file too large")
            val bytes = buffer.readByteArray()
            if (bytes.isEmpty()) throw IOException("No contacts available")
            // Decodes the whole file only to check its prefix, so leading whitespace or a
            // byte-order mark fails.
            if (!String(bytes, Charsets.UTF_8).startsWith("BEGIN:VCARD")) throw IOException("Invalid contact file")
            return bytes
        }
    }

    @Throws(IOException::class)
    fun photo(childId: String?, guardianId: String? = null): ByteArray? {
        // encodedPath replaces any path in origin; addQueryParameter percent-encodes each ID, and
        // a null ID is left out, so both may be absent.
        val url = origin.newBuilder().encodedPath("/api/parent/photo").apply {
            if (childId != null) addQueryParameter("childId", childId)
            if (guardianId != null) addQueryParameter("guardianId", guardianId)
        }.build()
        val request = Request.Builder().url(url).header("Accept", "image/jpeg").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) { onExpired(); throw AccessExpired() }
            // A missing photo yields null rather than an error.
            if (response.code == 404) return null
            if (!response.isSuccessful) throw SchoolError(response.code, "ફોટો મળી શક્યો નથી")
            val photoType = response.body?.contentType()?.subtype
            if (photoType != "jpeg") throw IOException("Invalid photo")
            val source = response.body!!.source()
            val output = Buffer()
            // Photos are capped at 1 shl 20 = 1,048,576 bytes, a quarter of the other limits.
            while (source.read(output, 8192) != -1L) if (output.size > (1L shl 20)) throw IOException("Photo too large")
            return output.readByteArray()
        }
    }

    fun postImage(postId: String): ByteArray? {
        // The ID must be 1 to 64 letters, digits, '_' or '-'; anything else throws
        // IllegalArgumentException before any request is made.
        require(Regex("[a-zA-Z0-9_-]{1,64}").matches(postId))
        val url = origin.newBuilder().encodedPath("/api/parent/post-images/")
            .addPathSegment(postId).build()
        val request = Request.Builder().url(url).header("Accept", "image/webp,image/jpeg,image/png").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) { onExpired(); throw AccessExpired() }
            if (response.code == 404) return null
            if (!response.isSuccessful) throw SchoolError(response.code, "પોસ્ટર મળી શક્યું નથી")
            val type = response.body?.contentType()
            // Only jpeg, png or webp image types pass, matching the Accept header; a missing type
            // also throws.
            if (type == null || type.type != "image" || type.subtype !in setOf("jpeg", "png", "webp")) throw IOException("Invalid poster")
            val output = Buffer()
            val source = response.body!!.source()
            while (source.read(output, 8192) != -1L) if (output.size > (4L shl 20)) throw IOException("Poster too large")
            return output.readByteArray()
        }
    }

    /**
     * Uses the same ID rule, type check and 4 MiB cap as postImage; only the path and messages
     * differ.
     */
    fun questionImage(id: String): ByteArray? {
        require(Regex("[a-zA-Z0-9_-]{1,64}").matches(id))
        val url = origin.newBuilder().encodedPath("/api/parent/question-images/")
            .addPathSegment(id).build()
        val request = Request.Builder().url(url).header("Accept", "image/jpeg,image/png,image/webp").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) { onExpired(); throw AccessExpired() }
            if (response.code == 404) return null
            if (!response.isSuccessful) throw SchoolError(response.code, "ચિત્ર મળી શક્યું નથી")
            val type = response.body?.contentType()
            if (type == null || type.type != "image" || type.subtype !in setOf("jpeg", "png", "webp")) {
                throw IOException("Invalid question image")
            }
            val output = Buffer()
            val source = response.body!!.source()
            while (source.read(output, 8192) != -1L) {
                if (output.size > (4L shl 20)) throw IOException("Question image too large")
            }
            return output.readByteArray()
        }
    }

    fun request(path: String, method: String = "GET", body: RequestBody? = null): JSONObject {
        // Paths must start with /api/, so resolve keeps origin's scheme and host; '..' and any
        // scheme are rejected.
        require(path.startsWith("/api/") && !path.contains("..") && !path.contains("://"))
        val request = Request.Builder().url(origin.resolve(path)!!)
            .header("Origin", origin.toString().trimEnd('/'))
            .header("Accept", "application/json")
            .method(method, body)
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) { onExpired(); throw AccessExpired() }
            // A null body is treated as "{}"; total tracks bytes read and stops past 4,194,304.
            val text = response.body?.source()?.let { source ->
                val buffer = Buffer(); var total = 0L
                while (true) {
                    val count = source.read(buffer, 8192); if (count == -1L) break
                    total += count; if (total > (4L shl 20)) throw IOException("School response is too large")
                }
                buffer.readUtf8()
            } ?: "{}"
            // Runs before the status check, so an empty or non-JSON body throws IOException even
            // on a failed response.
            val json = runCatching { JSONObject(text) }.getOrElse { throw IOException("School response could not be read") }
            // The server's "error" field becomes the message, with a default prompt if absent; a
            // missing "code" becomes an empty string.
            if (!response.isSuccessful) throw SchoolError(response.code, json.optString("error", "ફરી પ્રયાસ કરો."), json.optString("code"))
            return json
        }
    }
}
