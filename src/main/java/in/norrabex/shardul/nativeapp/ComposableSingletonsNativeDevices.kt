package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeDevices {
  // Start lambda -437715920
  internal val lambda_437715920: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "ફોનની સૂચના સેટિંગ્સ")

  }
  // End lambda -437715920

}
