/*
 * Tracks whether the device's active network has validated internet access and publishes the
 * answer as a read-only StateFlow. A registered network callback recomputes the value on every
 * availability, loss, capability or block change. Callers can force a refresh with recheck and
 * must call close to unregister the callback.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionMonitor(
    context: Context,
) : AutoCloseable {
    private val manager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Seeded at construction from the current state; manager is declared first because connected()
     * reads it here.
     */
    private val value = MutableStateFlow(connected())

    val online: StateFlow<Boolean> = value.asStateFlow()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The value is recomputed from the active network rather than the one passed in,
                // because the callback also fires for networks that are not active.
                value.value = connected()
            }

            override fun onLost(network: Network) {
                value.value = connected()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                value.value = connected()
            }

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean,
            ) {
                // A blocked active network reads as offline even when it is validated; another
                // network's block leaves the active one's reading.
                value.value = !(blocked && network == manager.activeNetwork) && connected()
            }
        }

    init {
        // Only networks that request internet capability trigger the callback.
        manager.registerNetworkCallback(
            NetworkRequest
                .Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback,
        )
    }

    /**
     * Both flags are needed: a network can claim internet yet fail validation, for example behind
     * a captive portal.
     */
    private fun connected(): Boolean {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun recheck() {
        value.value = connected()
    }

    /**
     * After this the flow stops updating, though it keeps its last value.
     */
    override fun close() {
        manager.unregisterNetworkCallback(callback)
    }
}
