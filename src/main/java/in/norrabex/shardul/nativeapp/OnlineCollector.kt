/*
 * Reacts to online flags. It clears the staff access value whenever the device is offline, and
 * calls onForeground on each offline-to-online change. The previous value is kept in wasOnline.
 */
package `in`.norrabex.shardul.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class OnlineCollector(
    private val viewModel: ParentViewModel,
    private val wasOnline: Ref.BooleanRef,
) : FlowCollector<Boolean> {
    override suspend fun emit(current: Boolean) {
        // Going offline clears the staff access value.
        if (!current) {
            viewModel.staffAccessValue.value = null
        }
        // Calls onForeground only on a false-to-true change, so repeated true emissions don't
        // trigger it again.
        if (current && !wasOnline.element) {
            viewModel.onForeground()
        }
        // Stored after both checks, so the comparison above always sees the previous emission.
        wasOnline.element = current
    }
}
