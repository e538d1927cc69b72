/*
 * Exposes markNoticesRead as a plain (List<String>) -> Unit value.
 */
package `in`.norrabex.shardul.nativeapp

/**
 * Passes the given list straight to markNoticesRead.
 */
internal class MarkNoticesReadRef(private val receiver: ParentViewModel): Function1<List<String>, Unit> {
  override fun invoke(ids: List<String>) {
    receiver.markNoticesRead(ids)
  }
}
