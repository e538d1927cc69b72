/*
 * Supplies fixed Gujarati composables for an app-update screen: button contents for installing
 * through Android, pausing the download and checking for updates, plus a notice that an update is
 * required. Each is a value built once on this object, so every use shares one lambda instance.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsNativeUpdates {
  internal val installViaAndroidLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Android દ્વારા ઇન્સ્ટોલ કરો")

  }

  internal val pauseDownloadLabel: @Composable RowScope.() -> Unit = @Composable {
    // A null description marks the icon as decorative, and the text beside it carries the meaning
    // for accessibility services.
    Icon(imageVector = Icons.Outlined.Pause, contentDescription = null)
    Text(text = "ડાઉનલોડ રોકો")

  }

  internal val checkUpdateLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.Refresh, contentDescription = null)
    Text(text = "અપડેટ તપાસો")

  }

  /**
   * It has no RowScope receiver, so it can fill a plain content slot rather than a button.
   */
  internal val updateRequiredNotice: @Composable () -> Unit = @Composable {
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Icon(
        imageVector = Icons.Outlined.SystemUpdate,
        contentDescription = null,
        modifier = Modifier.size(36.dp)
      )
      Text(text = "એપ અપડેટ જરૂરી છે", style = MaterialTheme.typography.headlineSmall)
      // Tells the user that their sign-in and saved details survive the update.
      Text(
                text = "શાળાની નવી સુવિધાઓ અને સાચી માહિતી માટે Shardul એપનું નવું વર્ઝન ઇન્સ્ટોલ કરો. અપડેટ પછી એપ પહેલાંની જેમ ચાલશે — તમારો પ્રવેશ અને વિગતો સચવાયેલી રહેશે.",
                style = MaterialTheme.typography.bodyLarge
              )
    }

  }

}
