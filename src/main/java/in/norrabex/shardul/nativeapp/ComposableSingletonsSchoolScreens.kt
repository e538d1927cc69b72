/*
 * Gathers small fixed composables used across the school screens: icon-only arrows for stepping
 * through notices, padded text badges, and row-scoped button contents built from an icon, a spacer
 * and text. The Row-scoped entries fit button content; the others fit plain slots. themeChoiceCard
 * is the one entry that reads outside state. While composing, it reads the context and the current
 * theme mode, and its callback writes the chosen key under "theme" in themePreference(context).
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas with no captured outside state, so the same instance is reused on
 * every recomposition.
 */
internal object ComposableSingletonsSchoolScreens {
  /**
   * The icon is the only content, so its description is what accessibility services announce.
   */
  internal val previousNoticeIcon: @Composable (() -> Unit) =
      {
      Icon(Icons.Outlined.ChevronLeft, "અગાઉની સૂચના")
      }

  /**
   * The counterpart of previousNoticeIcon. Its description is likewise the only accessible label.
   */
  internal val nextNoticeIcon: @Composable (() -> Unit) =
      {
      Icon(Icons.Outlined.ChevronRight, "આગળની સૂચના")
      }

  /**
   * The padding keeps the small label clear of its container's edges.
   */
  internal val newBadge: @Composable (() -> Unit) =
      {
      Text(text = "નવું",
           modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
           style = MaterialTheme.typography.labelSmall)
      }

  /**
   * A text-only RowScope label for button content.
   */
  internal val refreshLabel: @Composable (RowScope.() -> Unit) = { Text("તાજું કરો") }

  /**
   * Wider horizontal padding (10dp) and labelMedium make this badge slightly larger than newBadge,
   * which uses 8dp and labelSmall.
   */
  internal val todayBadge: @Composable (() -> Unit) =
      {
      Text(text = "આજે",
           modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
           style = MaterialTheme.typography.labelMedium)
      }

  /**
   * Takes no receiver, so it fits any () -> Unit slot.
   */
  internal val allNoticesLabel: @Composable (() -> Unit) = { Text("બધા") }

  /**
   * The icon is decorative because the text follows it. The 8dp spacer separates them.
   */
  internal val deviceLogoutLabel: @Composable (RowScope.() -> Unit) =
      {
      Icon(imageVector = Icons.Outlined.Logout, contentDescription = null, modifier = Modifier.size(20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text("આ ઉપકરણમાંથી લોગ આઉટ")
      }

  /**
   * Each pair is the stored key and its shown label, so relabelling never changes saved values.
   * remember(context) keeps one callback until context changes. apply() writes "theme"
   * asynchronously instead of blocking the UI thread.
   */
  internal val themeChoiceCard: @Composable (ColumnScope.() -> Unit) =
      {
      val context = LocalContext.current
      val themeMode = rememberSchoolThemeMode()
      SchoolInfoRow(
                    icon = Icons.Outlined.Palette,
                    title = "તમારી પસંદની થીમ",
                    body = "રંગીન લાઇટ થીમ મૂળભૂત પસંદગી છે.")
      ChoiceSegments(choices = listOf("LIGHT" to "લાઇટ", "DARK" to "ડાર્ક", "SYSTEM" to "ફોન મુજબ"),
                     selected = themeMode,
                     onSelected = remember(context) { { chosen: String -> themePreference(context).edit().putString("theme", chosen).apply() } })
      }

  /**
   * Same 20dp icon, 8dp spacer and text layout as deviceLogoutLabel, with different text.
   */
  internal val logoutLabel: @Composable (RowScope.() -> Unit) =
      {
      Icon(imageVector = Icons.Outlined.Logout, contentDescription = null, modifier = Modifier.size(20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text("લોગ આઉટ")
      }

  /**
   * Same icon, spacer and text layout as logoutLabel, using the login icon. The text names the
   * action, so the icon stays decorative.
   */
  internal val passwordLoginLabel: @Composable (RowScope.() -> Unit) =
      {
      Icon(imageVector = Icons.Outlined.Login, contentDescription = null, modifier = Modifier.size(20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text("વપરાશકર્તા નામ અને પાસવર્ડથી પ્રવેશ")
      }
}
