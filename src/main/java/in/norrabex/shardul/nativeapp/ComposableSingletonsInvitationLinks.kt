/*
 * Supplies fixed Gujarati composables for a dialog that asks whether to open an invitation,
 * warning that doing so signs out of the current account and erases family details saved on this
 * phone.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInvitationLinks {
  /**
   * The RowScope receiver fits the content slot of a Material3 button.
   */
  internal val signOutAndOpenLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "લોગ આઉટ કરીને ખોલો")

  }

  internal val stayInAccountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "હાલના ખાતામાં રહો")

  }

  internal val openInvitationTitle: @Composable () -> Unit = @Composable {
    Text(text = "આમંત્રણ ખોલવું છે?")

  }

  internal val invitationSignOutWarning: @Composable () -> Unit = @Composable {
    Text(text = "હાલના ખાતામાંથી લોગ આઉટ કરીને આમંત્રણ ખોલો. આ ફોનની સાચવેલી પરિવારની વિગતો દૂર થશે.")

  }

}
