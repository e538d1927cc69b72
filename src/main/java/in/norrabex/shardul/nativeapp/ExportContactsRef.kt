package `in`.norrabex.shardul.nativeapp

import android.net.Uri

/**
 * Forwards the Uri and String to exportContacts in order.
 */
internal class ExportContactsRef(private val receiver: ParentViewModel): Function2<Uri, String, Unit> {
  override fun invoke(p1: Uri, p2: String) {
    receiver.exportContacts(p1, p2)
  }
}
