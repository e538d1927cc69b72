/*
 * Callable wrapper that passes each invocation on to ParentViewModel.clearCheckin().
 */
package `in`.norrabex.shardul.nativeapp

internal class ClearCheckinRef(private val receiver: ParentViewModel): Function0<Unit> {
  override fun invoke() = receiver.clearCheckin()
}
