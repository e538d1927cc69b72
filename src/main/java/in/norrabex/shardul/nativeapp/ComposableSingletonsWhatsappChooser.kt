/*
 * Keeps a single shared composable lambda for a row-shaped slot, so the same instance is reused
 * rather than re-created.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWhatsappChooser {
    /**
     * The icon carries no content description, so the text is what accessibility services read;
     * the 10 dp gap and titleSmall style set this label apart from the one using 8 dp.
     */
    val openWhatsappLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Chat, null)
        Spacer(Modifier.width(10.dp))
        Text("WhatsApp ખોલો", style = MaterialTheme.typography.titleSmall)
    }
}
