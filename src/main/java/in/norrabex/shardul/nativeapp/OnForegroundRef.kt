/*
 * Callable wrapper that passes each invocation on to ParentViewModel.onForeground().
 */
package `in`.norrabex.shardul.nativeapp

internal class OnForegroundRef(private val receiver: ParentViewModel): Function0<Unit> {
  override fun invoke() = receiver.onForeground()
}
