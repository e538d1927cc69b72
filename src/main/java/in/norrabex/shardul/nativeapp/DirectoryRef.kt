/*
 * Suspend callable that returns ParentViewModel.directory(), a JSON object or null.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

internal class DirectoryRef(private val receiver: ParentViewModel): suspend () -> JSONObject? {
  override suspend fun invoke(): JSONObject? = receiver.directory()
}
