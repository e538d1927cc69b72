/*
 * Supplies one fixed Gujarati label, reading phone notification settings, shaped as button content
 * through its RowScope receiver.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeDevices {
  internal val notificationSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "ફોનની સૂચના સેટિંગ્સ")

  }

}
