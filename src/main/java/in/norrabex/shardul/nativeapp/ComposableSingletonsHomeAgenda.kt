/*
 * One plain Gujarati text lambda that needs no receiver scope.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val wholeFamilyLabel: @Composable () -> Unit = {
    Text(
        text = "આખો પરિવાર"
    )
}
