/*
 * Provides one shared close icon lambda, labelled for accessibility through its content
 * description.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsZoomableImage {
    val closeImageIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "બંધ કરો")
    }
}
