/*
 * Exposes the view model's exportContacts as a plain (Uri, String) -> Unit value.
 */
package `in`.norrabex.shardul.nativeapp

import android.net.Uri

/**
 * Forwards the Uri and String to exportContacts in order.
 */
internal class ExportContactsRef(private val receiver: ParentViewModel): Function2<Uri, String, Unit> {
  override fun invoke(uri: Uri, lang: String) {
    receiver.exportContacts(uri, lang)
  }
}
