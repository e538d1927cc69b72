package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and kept in this object, so every caller reuses the same instance.
 */
internal object ComposableSingletonsInvitationLinks {
  // Start lambda -1384413524
  internal val lambda_1384413524: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "લોગ આઉટ કરીને ખોલો")

  }
  // End lambda -1384413524

  // Start lambda -966524822
  internal val lambda_966524822: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "હાલના ખાતામાં રહો")

  }
  // End lambda -966524822

  // Start lambda 725529669
  internal val lambda725529669: @Composable () -> Unit = @Composable {
    Text(text = "આમંત્રણ ખોલવું છે?")

  }
  // End lambda 725529669

  // Start lambda -1213009628
  internal val lambda_1213009628: @Composable () -> Unit = @Composable {
    // The body text warns that logging out removes the family details saved on this phone.
    Text(text = "હાલના ખાતામાંથી લોગ આઉટ કરીને આમંત્રણ ખોલો. આ ફોનની સાચવેલી પરિવારની વિગતો દૂર થશે.")

  }
  // End lambda -1213009628

}
