/*
 * Unit tests for the two inputs to offline behaviour. OfflinePolicy.usable sets the age window for
 * saved data. ConnectionMonitor.online is driven by the shadow ConnectivityManager and by the
 * network callback the monitor registers.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {
    @Test
    fun savedDataIsUsableFromSavingUntilJustBeforeSevenDays() {
        val saved = 1_700_000_000_000L
        // 604 800 000 ms.
        val week = 7L * 24 * 60 * 60 * 1000
        assertTrue(OfflinePolicy.usable(saved, saved))
        // One millisecond short of seven days is still usable.
        assertTrue(OfflinePolicy.usable(saved, saved + week - 1))
        // Exactly seven days is not usable, so the window is saved up to but not including saved
        // plus a week.
        assertFalse(OfflinePolicy.usable(saved, saved + week))
        // A savedAt later than now is rejected.
        assertFalse("future savedAt", OfflinePolicy.usable(saved, saved - 1))
        // A savedAt of 0 is rejected even though 1 ms is well inside a week of it.
        assertFalse("never saved", OfflinePolicy.usable(0L, 1L))
    }

    @Test
    fun onlineNeedsAValidatedUnblockedActiveNetwork() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        fun caps(vararg capabilities: Int): NetworkCapabilities =
            ShadowNetworkCapabilities.newInstance().also { c -> capabilities.forEach { shadowOf(c).addCapability(it) } }
        shadowOf(manager).setNetworkCapabilities(network, caps(NET_CAPABILITY_INTERNET))
        // The monitor reads the current capabilities when it is built: INTERNET without VALIDATED
        // counts as offline.
        val monitor = ConnectionMonitor(app)
        assertFalse("captive or unvalidated", monitor.online.value)
        // The monitor must have registered exactly one callback; the test invokes it by hand after
        // each change.
        val callback = shadowOf(manager).networkCallbacks.single()
        val validated = caps(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(network, validated)
        callback.onCapabilitiesChanged(network, validated)
        assertTrue(monitor.online.value)
        // A blocked network is offline even when it is validated, and unblocking it restores
        // online.
        callback.onBlockedStatusChanged(network, true)
        assertFalse(monitor.online.value)
        callback.onBlockedStatusChanged(network, false)
        assertTrue(monitor.online.value)
        // The active network is cleared as well as reported lost, after which online must be
        // false.
        shadowOf(manager).setActiveNetworkInfo(null)
        callback.onLost(network)
        assertFalse(monitor.online.value)
        monitor.close()
        // close must unregister the callback.
        assertEquals(0, shadowOf(manager).networkCallbacks.size)
    }
}
