package `in`.norrabex.shardul.nativeapp

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** Calls the latest refresh callback once a minute. */
internal suspend fun foodRefreshLoop(currentRefresh: State<() -> Unit>) {
    // Reads the State on every pass so a replaced callback is used; the first refresh runs
    // immediately.
    while (true) {
        currentRefresh.value()
        delay(60_000L)
    }
}
