/*
 * Builds a NativeRelease from a JSON release advertisement and rejects it unless every required
 * field passes its check. Missing or mistyped keys fail inside the JSONObject getters, and failed
 * checks throw IllegalArgumentException from require.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

/**
 * A parent-facing release advertisement, validated field by field before use.
 */
data class NativeRelease(
    val version: String,
    val build: Int,
    val filename: String,
    val sha256: String,
    val bytes: Long,
    val notes: List<String> = emptyList(),
    val minimumBuild: Int = 0,
) {
    companion object {
        fun parse(json: JSONObject): NativeRelease {
            // The advertisement must name this app's package and the native-preview channel,
            // otherwise nothing else is read.
            require(json.getString("package") == BuildConfig.APPLICATION_ID && json.getString("channel") == "native-preview")
            val version = json.getString("version")
            require(version.matches(Regex("\\d+\\.\\d+\\.\\d+")))
            val filename = json.getString("filename")
            // The filename is tied to the version, so version 1.2.3 accepts only
            // shardul-native-preview-1.2.3.apk.
            require(filename == "shardul-native-preview-$version.apk")
            val digest = json.getString("sha256")
            require(digest.matches(Regex("[a-f0-9]{64}")))
            val build = json.getInt("versionCode")
            val bytes = json.getLong("bytes")
            // The size cap is 100 × 1024 × 1024 = 104,857,600 bytes.
            require(build in 1..999_999 && bytes in 1..(100L * 1024L * 1024L))
            val notes = buildList {
                val values = json.optJSONArray("notesGu")
                // Only the first 8 array slots are examined, and non-string or blank slots still
                // use up one of them. Each kept note is cut to 300 characters.
                if (values != null) for (index in 0 until minOf(values.length(), 8)) {
                    (values.opt(index) as? String)?.take(300)?.takeIf(String::isNotBlank)?.let(::add)
                }
            }
            // A minimumBuild above build is clamped to it, so build 40 with minimumBuild 55 gives
            // 40. A negative value gives 0.
            return NativeRelease(version, build, filename, digest, bytes, notes, minimumBuild = json.optInt("minimumBuild", 0).coerceIn(0, build))
        }

    }
}
