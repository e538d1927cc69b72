/*
 * Provides one shared RowScope label for skipping the startup intro, with Gujarati and English
 * text side by side.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStartupExperience {
    internal val skipIntroLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "આગળ વધો / Skip",
        )
    }
}
