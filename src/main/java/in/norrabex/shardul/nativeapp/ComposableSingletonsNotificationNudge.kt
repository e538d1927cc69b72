/*
 * Supplies the fixed pieces of the notification nudge: two button labels, an icon, a title and a
 * two-part body. Each is a val on one object, so each lambda is built once and reused. The two
 * labels carry a RowScope receiver and fit button content. The icon, title and body take no
 * receiver. Only nudgeIcon reads anything from outside itself: it calls ink(SchoolArea.NOTICES)
 * for its tint each time it composes.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by the notification nudge dialog.
internal object ComposableSingletonsNotificationNudge {
    /**
     * The RowScope receiver means this lambda can only be placed in a Row-scoped slot, such as a
     * button's content.
     */
    internal val turnOnLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "હા, ચાલુ કરો",
        )
    }
    /**
     * Same RowScope shape as turnOnLabel, so both fit button content slots.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "પછી",
        )
    }
    /**
     * contentDescription is null, so accessibility services treat this icon as decorative and
     * announce nothing for it.
     */
    internal val nudgeIcon: @Composable () -> Unit = {
        val icon = Icons.Outlined.NotificationsActive
        val contentDescription: String? = null
        val tint = ink(SchoolArea.NOTICES)
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
    /**
     * No style is given, so the dialog slot's LocalTextStyle decides how the title looks.
     */
    internal val nudgeTitle: @Composable () -> Unit = {
        Text(
            text = "શાળાની સૂચના ફોન પર મેળવો?",
        )
    }
    /**
     * spacedBy(8.dp) adds 8dp only between the two texts, never before the first or after the
     * last.
     */
    internal val nudgeBody: @Composable () -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // No explicit style or color, so this line inherits the surrounding text style and
            // reads as the main message.
            Text(
                text = "મહત્વની સૂચના, કાર્યક્રમની યાદ અને ફૂડ ચાર્ટ — એપ ખોલ્યા વગર તરત જાણ થશે.",
            )
            // Read from the theme during composition, so it follows whatever typography the theme
            // supplies.
            val bodySmall = MaterialTheme.typography.bodySmall
            // onSurfaceVariant with bodySmall keeps this line visually secondary to the one above,
            // which uses the default style and color.
            Text(
                text = "લૉક સ્ક્રીન પર ફક્ત “શાળાની નવી સૂચના” દેખાશે; ખાનગી વિગતો એપમાં જ.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = bodySmall,
            )
        }
    }
}
