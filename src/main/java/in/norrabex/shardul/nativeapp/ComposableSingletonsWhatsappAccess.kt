/*
 * Holds ready-made composable lambdas, each drawing a fixed icon, spacer or text, so callers can
 * pass the same lambda instance as slot content instead of building a new one on every
 * recomposition.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWhatsappAccess {
    /**
     * The RowScope receiver lets this fill a row-shaped slot such as button content; the null
     * content description marks the icon as decorative, and the 8 dp spacer separates it from the
     * text.
     */
    val whatsappLoginLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Chat, null)
        Spacer(Modifier.width(8.dp))
        Text("WhatsApp થી પ્રવેશ")
    }

    val registeredMobileLabel: @Composable () -> Unit = {
        Text("શાળામાં નોંધાયેલ મોબાઇલ નંબર")
    }

    val phoneIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PhoneAndroid, null)
    }

    /**
     * The trailing space keeps the country code apart from the digits that follow it.
     */
    val countryCodePrefix: @Composable () -> Unit = {
        Text("+91 ")
    }

    val changeNumberLabel: @Composable RowScope.() -> Unit = {
        Text("નંબર બદલો")
    }
}
