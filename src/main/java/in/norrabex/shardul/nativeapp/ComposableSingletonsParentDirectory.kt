/*
 * Holds reusable composable lambdas as fields of one singleton object, so each is built once and
 * the same instance is passed into composable slots such as titles, icons and button bodies. The
 * RowScope-typed fields fit slots whose content runs inside a row. Several fields draw identical
 * content but are separate instances.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsParentDirectory {

    /**
     * Shows fixed Gujarati text with default styling and no modifier.
     */
    internal val parentDirectoryTitle: @Composable () -> Unit = {
        Text(
            text = "વાલી, બાળક, મોબાઇલ, વર્ગ…",
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so screen readers skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    /**
     * The non-null contentDescription is what screen readers announce for this icon.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "શોધ સાફ કરો",
        )
    }

    /**
     * Draws nothing; passing it fills a slot with empty content.
     */
    internal val emptyContent: @Composable () -> Unit = { Unit }

    /**
     * The RowScope receiver lets this be passed to parameters typed as RowScope content, such as a
     * Material3 Button's content.
     */
    internal val clearFilterText: @Composable RowScope.() -> Unit = {
        Text("ફિલ્ટર સાફ કરો")
    }

    internal val tryAgainText: @Composable RowScope.() -> Unit = {
        Text("ફરી પ્રયાસ કરો")
    }

    /**
     * Draws nothing, like emptyContent, but is a separate instance.
     */
    internal val emptyContent2: @Composable () -> Unit = { Unit }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "સૂચિ તાજી કરો",
        )
    }

    /**
     * Lays out an 18.dp icon, a 6.dp gap, then the label, in row order; the icon has no
     * description because the text beside it is read instead.
     */
    internal val callButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("કૉલ")
    }

    internal val whatsAppButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Chat,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("WhatsApp")
    }

    /**
     * With a bare Modifier the Box wraps the icon, so centring only takes effect if the caller's
     * layout makes the Box larger.
     */
    internal val schoolBox: @Composable () -> Unit = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.School,
                contentDescription = null,
            )
        }
    }

    /**
     * Same content as callButton; editing one leaves the other unchanged.
     */
    internal val callButtonAlt: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("કૉલ")
    }

    /**
     * Same content as whatsAppButton, kept as its own instance.
     */
    internal val whatsAppButtonAlt: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Chat,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("WhatsApp")
    }
}
