package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is created once when the object loads, so every caller gets the same lambda instance.
 * The names carry no meaning, so find uses by reference.
 */
internal object `ComposableSingletons$StaffWorkspaceKt` {
    /**
     * Leaves the workspace for the host app. The auto-mirrored arrow flips in right-to-left
     * layouts, unlike the icon at 22.
     */
    internal val `lambda$_1184355455`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "મૂળ એપમાં પાછા જાઓ",
        )
    }

    /**
     * Steps back inside the workspace, which is separate from leaving it (15).
     */
    internal val `lambda$_1658195502`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBackIosNew,
            contentDescription = "કાર્યસ્થળમાં પાછળ",
        )
    }

    internal val `lambda$2055613513`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "ફરી લોડ કરો",
        )
    }

    internal val `lambda$990646282`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "બંધ કરો",
        )
    }

    /**
     * RowScope receivers fit row-based slots such as button content.
     */
    internal val `lambda$_168730040`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ફરી પ્રયાસ કરો",
        )
    }

    internal val `lambda$1358858545`: @Composable RowScope.() -> Unit = {
        Text(
            text = "પાછા જાઓ",
        )
    }

    internal val `lambda$1411853941`: @Composable RowScope.() -> Unit = {
        Text(
            text = "બરાબર",
        )
    }

    internal val `lambda$_927930707`: @Composable RowScope.() -> Unit = {
        Text(
            text = "બંધ કરો",
        )
    }

    internal val `lambda$_517320341`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ચાલુ રાખો",
        )
    }

    internal val `lambda$203972121`: @Composable () -> Unit = {
        Text(
            text = "કાર્યસ્થળ બંધ કરવું છે?",
        )
    }

    /**
     * This text says only the workspace's web sign-in is cleared. Closing must keep the guardian
     * app's saved sign-in.
     */
    internal val `lambda$_1738206344`: @Composable () -> Unit = {
        Text(
            text = "સાચવ્યા વગરના ફેરફારો ગુમાઈ શકે છે. કાર્યસ્થળ બંધ કરતાં તેનો વેબ પ્રવેશ પણ સાફ થશે; વાલી એપનો સાચવેલો પ્રવેશ યથાવત રહેશે.",
        )
    }
}
