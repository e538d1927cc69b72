/*
 * Disposal handle for a Compose DisposableEffect: when the effect leaves the composition, dispose
 * removes the given observer from the owner's lifecycle.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
