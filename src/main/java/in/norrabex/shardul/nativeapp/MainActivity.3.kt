package `in`.norrabex.shardul.nativeapp

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject

private fun nativePortalLambda7(state: MutableState<List<String>>): List<String> = state.value

private fun nativePortalLambda9_0(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
    route: String,
) {
    // The stack must never be empty, since last() throws on an empty list. Navigating to the route
    // already on top does nothing.
    if (route != nativePortalLambda7(state).last()) {
        val previousIndex = nativePortalLambda7(state).indexOf(route)
        // A route already in the stack pops back to it instead of being pushed again, so each
        // route appears at most once. For example, [home, a, b] navigating to a becomes [home, a],
        // and b's saved state is dropped unless it keeps a form draft.
        if (previousIndex >= 0) {
            nativePortalLambda7(state).drop(previousIndex + 1)
                .filterNot(::retainsFormDraft)
                .forEach(holder::removeState)
            nativePortalLambda8(state, nativePortalLambda7(state).take(previousIndex + 1))
        } else {
            nativePortalLambda8(state, nativePortalLambda7(state) + route)
        }
    }
}

private fun nativePortalLambda10_0(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
) {
    // The root entry is never popped. Plain back discards the top route's saved state even when it
    // holds a form draft.
    if (nativePortalLambda7(state).size > 1) {
        holder.removeState(nativePortalLambda7(state).last())
        nativePortalLambda8(state, nativePortalLambda7(state).dropLast(1))
    }
}

private fun nativePortalLambda11_0(
    resultAction: String,
    refresh: () -> Unit,
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
) {
    // The refresh runs before the pop, on "activate" results only. Unlike plain back, a form draft
    // on the popped route survives.
    if (resultAction == "activate") refresh()
    if (nativePortalLambda7(state).size > 1) {
        if (!retainsFormDraft(nativePortalLambda7(state).last())) {
            holder.removeState(nativePortalLambda7(state).last())
        }
        nativePortalLambda8(state, nativePortalLambda7(state).dropLast(1))
    }
}

private fun nativePortalLambda12_0(
    holder: SaveableStateHolder,
    state: MutableState<List<String>>,
    target: String,
) {
    // This resets the stack to [home] or [home, target]. Routes outside that stack lose their
    // saved state unless they keep a form draft.
    val next = if (target == "home") listOf("home") else listOf("home", target)
    nativePortalLambda7(state)
        .filterNot { it in next || retainsFormDraft(it) }
        .forEach(holder::removeState)
    nativePortalLambda8(state, next)
}

private fun nativePortalLambda15(state: MutableState<Boolean>): Boolean = state.value

private fun nativePortalLambda16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativePortalLambda17_0(
    lifecycleOwner: LifecycleOwner,
    viewModel: ParentViewModel,
    updates: UpdateViewModel,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // Update checks are throttled to at most one per 600_000 ms, which is 10 minutes,
                // however often the screen resumes.
                viewModel.onForeground(); updates.check(minIntervalMillis = 600_000L)
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from outliving this effect.
    return effectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun nativePortalLambda21(state: MutableLongState): Long = state.longValue

private fun nativePortalLambda29_0_0(
    viewModel: ParentViewModel,
    logoutRequested: MutableState<Boolean>,
) {
    nativePortalLambda16(logoutRequested, false)
    viewModel.logout()
}

@Composable
private fun nativePortalLambda33_3(
    targetInstanceKey: String,
    holder: SaveableStateHolder,
    renderedRoute: String,
    screen: JSONObject?,
    viewModel: ParentViewModel,
    updates: UpdateViewModel,
    resultAction: String?,
    refresh: () -> Unit,
    navigate: (String) -> Unit,
    onNavigateBack: () -> Unit,
    context: Context,
    showPicker: MutableState<String?>,
    createImage: () -> Unit,
    showSettings: Boolean,
    formStates: androidx.compose.runtime.State<Map<String, Map<String, Any?>>>,
    version: MutableState<Int>,
    busyFields: State<Set<String>>,
    cameraCapture: androidx.compose.runtime.State<Pair<String, android.net.Uri>?>,
    galleryPick: androidx.compose.runtime.State<Pair<String, android.net.Uri>?>,
    initialPadding: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(initialPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // A new instance key gives the route a fresh composition, while saved state stays keyed by
        // route.
        key(targetInstanceKey) {
            holder.SaveableStateProvider(renderedRoute) {
                nativePortalLambda33_3_0_0(
                    screen,
                    renderedRoute,
                    viewModel,
                    updates,
                    resultAction,
                    refresh,
                    navigate,
                    onNavigateBack,
                    context,
                    showPicker,
                    createImage,
                    holder,
                    showSettings,
                    formStates,
                    version,
                    busyFields,
                    cameraCapture,
                    galleryPick,
                )
            }
        }
    }
}
