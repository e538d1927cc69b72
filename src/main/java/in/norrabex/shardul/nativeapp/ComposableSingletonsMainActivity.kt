/*
 * Holds fixed labels, icons and small layouts as composable lambdas, to be passed into content
 * slots of buttons, dialogs and text fields. Each entry is a val on one internal object, so its
 * lambda is created the first time the object is used and then reused. Entries typed RowScope.()
 * -> Unit only fit Row-scoped slots such as button content. Entries typed () -> Unit fit plain
 * slots such as a dialog's icon, title and text, or a field's label and leading icon. No entry
 * reads changing state, so the order of use does not matter.
 */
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
internal object ComposableSingletonsMainActivity {
  /**
   * Plain text with no icon. The RowScope receiver limits it to Row-scoped slots such as a
   * button's content.
   */
  internal val logoutConfirmLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "લોગ આઉટ") }

  /**
   * Same text-only RowScope shape as logoutConfirmLabel.
   */
  internal val logoutCancelLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "રદ કરો") }

  /**
   * A null content description marks the icon as decorative, so screen readers skip it. The text
   * shown beside it carries the meaning.
   */
  internal val logoutDialogIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.Logout, null) }

  /**
   * Takes no receiver, so it fits any () -> Unit slot, such as a dialog title.
   */
  internal val logoutDialogTitle: @Composable() () -> Unit = { Text(text = "લોગ આઉટ?") }

  /**
   * No style argument is passed, so Text uses LocalTextStyle and the surrounding slot decides the
   * look.
   */
  internal val logoutDialogText: @Composable() () -> Unit = { Text(text = "આ ઉપકરણ પર સાચવેલી પરિવારની વિગતો પણ દૂર થશે.") }

  /**
   * This icon is the lambda's only content, so the description is its only accessible label.
   */
  internal val backIcon: @Composable() () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "પાછા જાઓ") }

  /**
   * A text-only button label with no icon.
   */
  internal val retryLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "ફરી પ્રયાસ કરો") }

  /**
   * RowScope content lays the icon and the text side by side in one row.
   */
  internal val forgotPasswordButtonContent: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.Key, null)
    Text(text = "આમંત્રણ / પાસવર્ડ ભૂલી ગયા?")
  }

  /**
   * Same icon-then-text row as forgotPasswordButtonContent. The icon is decorative because the
   * text names the action.
   */
  internal val appUpdateButtonContent: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.SystemUpdate, null)
    Text(text = "એપ અપડેટ")
  }

  /**
   * spacedBy puts 8dp between the emblem, the title and the description. No spacer is needed
   * between the children.
   */
  internal val loginHeroContent: @Composable() () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      // The emblem comes first, and horizontalAlignment is Start, so it sits at the top-left of
      // the block.
      SchoolEmblem(56.dp)
      // headlineMedium makes this title the largest text in the block.
      Text(text = "અભિભાવક પ્રવેશ", style = MaterialTheme.typography.headlineMedium)
      // bodyMedium keeps the description visibly smaller than the headline above it.
      Text(
          text = "શાળામાં નોંધાયેલ તમારા મોબાઇલ નંબરથી WhatsApp દ્વારા એક જ ટેપમાં પ્રવેશ કરો.",
          style = MaterialTheme.typography.bodyMedium,
      )
    }
  }

  /**
   * A text-only label with no receiver, sized and styled by whatever slot receives it.
   */
  internal val registeredMobileLabel: @Composable() () -> Unit = { Text(text = "નોંધાયેલ મોબાઇલ નંબર") }

  /**
   * The icon is decorative; the label next to it names the field.
   */
  internal val phoneIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.Phone, null) }

  /**
   * Same text-only label shape as registeredMobileLabel.
   */
  internal val passwordLabel: @Composable() () -> Unit = { Text(text = "પાસવર્ડ") }

  /**
   * The icon is decorative like phoneIcon; the password label carries the meaning.
   */
  internal val passwordIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.Lock, null) }

  /**
   * A text-only RowScope label for button content.
   */
  internal val discardChangesLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "ફેરફાર છોડો") }

  /**
   * An empty composable. A slot given this still gets a non-null value but draws nothing.
   */
  internal val noContent: @Composable() () -> Unit = {
  }

  /**
   * A Row adds no gap by itself, so the Spacer keeps the 18dp icon 8dp away from the label.
   */
  internal val changeAnswerButtonContent: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = "જવાબ બદલો")
  }

  /**
   * A text-only RowScope label with no icon, unlike changeAnswerButtonContent.
   */
  internal val restartWithNewAnswerLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "નવો જવાબ લઈને ફરી શરૂ કરો") }

  /**
   * Shows the same text as refetchFormLabel. The two are separate values, so changing one does not
   * change the other.
   */
  internal val loadFormLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "ફોર્મ ફરી મેળવો") }

  /**
   * Identical text to loadFormLabel. Edit both if the wording must stay in step.
   */
  internal val refetchFormLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "ફોર્મ ફરી મેળવો") }

  /**
   * The description is the only label this icon has, as with the back arrow.
   */
  internal val closeFormIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.Close, "બંધ કરો") }

  /**
   * Only the line break differs from the other labels; this is the same text-only () -> Unit
   * shape.
   */
  internal val monthBookLabel: @Composable() () -> Unit =
      { Text(text = "આ મહિને કયું પુસ્તક વાંચશો?") }

  /**
   * The icon is decorative; the label beside it carries the meaning.
   */
  internal val bookIcon: @Composable() () -> Unit = { Icon(Icons.AutoMirrored.Outlined.MenuBook, null) }

  /**
   * A text-only label, usually paired with targetPagesIcon.
   */
  internal val targetPagesLabel: @Composable() () -> Unit = { Text(text = "વાંચવાના પાનાં") }

  /**
   * A decorative icon with a null description, like bookIcon.
   */
  internal val targetPagesIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.AutoStories, null) }

  /**
   * A text-only label, usually paired with lastMonthPagesIcon.
   */
  internal val lastMonthPagesLabel: @Composable() () -> Unit = { Text(text = "ગયા મહિને વાંચેલા પાનાં") }

  /**
   * The icon is decorative, so screen readers announce only the label.
   */
  internal val lastMonthPagesIcon: @Composable() () -> Unit = { Icon(Icons.Outlined.History, null) }

  /**
   * The 18dp size matches the edit icon in the other button content.
   */
  internal val selectedCheckIcon: @Composable() () -> Unit = {
    Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
  }
}
