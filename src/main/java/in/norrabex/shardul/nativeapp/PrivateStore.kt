/*
 * Reads, writes and deletes one JSON file through AtomicFile. A failed write leaves the previous
 * contents readable.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

/**
 * The repository's JSON state (snapshot, savedAt, cookies, pushToken, pushBinding) in one file of
 * app-private storage that is never backed up. The repository calls it under its own lock.
 */
class PrivateStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "parent-state.json"))

    /** A missing or unreadable file reads as an empty object. */
    fun read(): JSONObject = try {
        // AtomicFile's readFully also restores the backup left by an interrupted write before
        // reading.
        JSONObject(String(file.readFully(), Charsets.UTF_8))
    } catch (_: Exception) {
        JSONObject()
    }

    /** The old file stays in place until the new one is complete. */
    fun write(state: JSONObject) {
        val output = file.startWrite()
        try {
            output.write(state.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            // Rethrown after failWrite, so the caller still sees the failure.
            throw error
        }
    }

    fun clear() {
        // Removes the file along with any backup, so the next read returns an empty object.
        file.delete()
    }
}
