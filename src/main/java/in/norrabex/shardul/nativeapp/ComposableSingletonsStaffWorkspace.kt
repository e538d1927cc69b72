/*
 * Holds fixed Compose content for the staff workspace as shared lambdas: icons whose Gujarati
 * content descriptions are read by accessibility services, and visible Gujarati text. Icon, title
 * and warning lambdas take no receiver. Button labels extend RowScope, so they fit slots typed as
 * RowScope content, such as Material 3 button content.
 */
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
 */
internal object ComposableSingletonsStaffWorkspace {
    /**
     * Leaves the workspace for the host app. The auto-mirrored arrow flips in right-to-left
     * layouts, unlike [workspaceBackIcon].
     */
    internal val backToAppIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "મૂળ એપમાં પાછા જાઓ",
        )
    }

    /**
     * Steps back inside the workspace, which is separate from leaving it ([backToAppIcon]).
     */
    internal val workspaceBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBackIosNew,
            contentDescription = "કાર્યસ્થળમાં પાછળ",
        )
    }

    /**
     * Refresh icon, which screen readers announce as "reload".
     */
    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "ફરી લોડ કરો",
        )
    }

    /**
     * Uses the same Gujarati text as closeLabel, but here it is an icon description rather than
     * visible text, so changing one wording leaves the other as it is.
     */
    internal val closeWorkspaceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "બંધ કરો",
        )
    }

    /**
     * Each RowScope label places one plain Text with no modifiers, so its size and colour come
     * from whatever slot hosts it.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ફરી પ્રયાસ કરો",
        )
    }

    internal val goBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "પાછા જાઓ",
        )
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "બરાબર",
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "બંધ કરો",
        )
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ચાલુ રાખો",
        )
    }

    /**
     * Title that asks whether to close the workspace; closeWorkspaceWarning below gives the
     * matching body text.
     */
    internal val closeWorkspaceTitle: @Composable () -> Unit = {
        Text(
            text = "કાર્યસ્થળ બંધ કરવું છે?",
        )
    }

    /**
     * Warns that unsaved changes may be lost and that closing clears the workspace's web sign-in,
     * while the parent app's saved sign-in stays as it is.
     */
    internal val closeWorkspaceWarning: @Composable () -> Unit = {
        Text(
            text = "સાચવ્યા વગરના ફેરફારો ગુમાઈ શકે છે. કાર્યસ્થળ બંધ કરતાં તેનો વેબ પ્રવેશ પણ સાફ થશે; વાલી એપનો સાચવેલો પ્રવેશ યથાવત રહેશે.",
        )
    }
}
