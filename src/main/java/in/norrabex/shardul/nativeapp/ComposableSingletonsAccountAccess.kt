package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the account access screen, keyed by their group id.
object ComposableSingletonsAccountAccess {
    /**
     * The key passed here sets this lambda's group identity.
     */
    internal val invitationLinkLabel: @Composable () -> Unit =
        composableLambdaInstance(-1570451695, false) @Composable {
            Text("આમંત્રણ લિંક")
        } as @Composable () -> Unit

    /**
     * Runs in the caller's column, so the title stacks above the help text on resetting via a
     * pasted link.
     */
    internal val forgotPasswordHelp: @Composable ColumnScope.() -> Unit = {
            Text("પાસવર્ડ ભૂલી ગયા?", style = MaterialTheme.typography.titleMedium)
            Text("શાળાના સંચાલક પાસેથી નવી રીસેટ લિંક મેળવો અને ઉપર પેસ્ટ કરો. એપમાંથી જાતે આમંત્રણ અથવા રીસેટ લિંક બનાવી શકાતી નથી.")
        }
}
