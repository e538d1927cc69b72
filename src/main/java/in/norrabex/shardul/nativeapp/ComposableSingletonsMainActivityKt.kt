package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda here captures no state, so it is built once and shared. Recomposition then gets the
 * same instance every time and can skip the slot instead of rebuilding it.
 */
internal object ComposableSingletonsMainActivityKt {
  internal val `lambda$1420571032`: @Composable() (RowScope.() -> Unit) = { Text(text = "લોગ આઉટ") }

  internal val `lambda$-980062378`: @Composable() (RowScope.() -> Unit) = { Text(text = "રદ કરો") }

  /**
   * A null content description marks the icon as decorative, so screen readers skip it. The text
   * shown beside it carries the meaning.
   */
  internal val `lambda$-981045678`: @Composable() () -> Unit = { Icon(Icons.Outlined.Logout, null) }

  internal val `lambda$-33878735`: @Composable() () -> Unit = { Text(text = "લોગ આઉટ?") }

  internal val `lambda$913288208`: @Composable() () -> Unit = { Text(text = "આ ઉપકરણ પર સાચવેલી પરિવારની વિગતો પણ દૂર થશે.") }

  /**
   * This icon is the lambda's only content, so the description is its only accessible label.
   */
  internal val `lambda$-1037369653`: @Composable() () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "પાછા જાઓ") }

  internal val `lambda$-1270309361`: @Composable() (RowScope.() -> Unit) = { Text(text = "ફરી પ્રયાસ કરો") }

  /**
   * RowScope content lays the icon and the text side by side in one row.
   */
  internal val `lambda$970310012`: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.Key, null)
    Text(text = "આમંત્રણ / પાસવર્ડ ભૂલી ગયા?")
  }

  internal val `lambda$-757662025`: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.SystemUpdate, null)
    Text(text = "એપ અપડેટ")
  }

  /**
   * spacedBy puts 8dp between the emblem, the title and the description. No spacer is needed
   * between the children.
   */
  internal val `lambda$-1949832622`: @Composable() () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      SchoolEmblem(56.dp)
      Text(text = "અભિભાવક પ્રવેશ", style = MaterialTheme.typography.headlineMedium)
      Text(
          text = "શાળામાં નોંધાયેલ તમારા મોબાઇલ નંબરથી WhatsApp દ્વારા એક જ ટેપમાં પ્રવેશ કરો.",
          style = MaterialTheme.typography.bodyMedium,
      )
    }
  }

  internal val `lambda$686000831`: @Composable() () -> Unit = { Text(text = "નોંધાયેલ મોબાઇલ નંબર") }

  internal val `lambda$1291775613`: @Composable() () -> Unit = { Icon(Icons.Outlined.Phone, null) }

  internal val `lambda$-855906634`: @Composable() () -> Unit = { Text(text = "પાસવર્ડ") }

  internal val `lambda$1473073908`: @Composable() () -> Unit = { Icon(Icons.Outlined.Lock, null) }

  internal val `lambda$-1293173824`: @Composable() (RowScope.() -> Unit) = { Text(text = "ફેરફાર છોડો") }

  internal val `lambda$-721445219`: @Composable() () -> Unit = {
  }

  /**
   * A Row adds no gap by itself, so the Spacer keeps the 18dp icon 8dp away from the label.
   */
  internal val `lambda$1874706601`: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = "જવાબ બદલો")
  }

  internal val `lambda$868845948`: @Composable() (RowScope.() -> Unit) = { Text(text = "નવો જવાબ લઈને ફરી શરૂ કરો") }

  internal val `lambda$487827619`: @Composable() (RowScope.() -> Unit) = { Text(text = "ફોર્મ ફરી મેળવો") }

  internal val `lambda$-891957694`: @Composable() (RowScope.() -> Unit) = { Text(text = "ફોર્મ ફરી મેળવો") }

  /**
   * The description is the only label this icon has, as with the back arrow.
   */
  internal val `lambda$-1057021319`: @Composable() () -> Unit = { Icon(Icons.Outlined.Close, "બંધ કરો") }

  internal val `lambda$-279787008`: @Composable() () -> Unit =
      { Text(text = "આ મહિને કયું પુસ્તક વાંચશો?") }

  internal val `lambda$-1000706430`: @Composable() () -> Unit = { Icon(Icons.AutoMirrored.Outlined.MenuBook, null) }

  internal val `lambda$1434234665`: @Composable() () -> Unit = { Text(text = "વાંચવાના પાનાં") }

  internal val `lambda$120404779`: @Composable() () -> Unit = { Icon(Icons.Outlined.AutoStories, null) }

  internal val `lambda$-2098851320`: @Composable() () -> Unit = { Text(text = "ગયા મહિને વાંચેલા પાનાં") }

  internal val `lambda$882286090`: @Composable() () -> Unit = { Icon(Icons.Outlined.History, null) }

  /**
   * The 18dp size matches the edit icon in the other button content.
   */
  internal val `lambda$183077495`: @Composable() () -> Unit = {
    Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
  }
}
