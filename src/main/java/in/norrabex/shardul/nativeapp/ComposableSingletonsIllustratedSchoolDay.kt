/*
 * A single Row-scoped Gujarati label, created once at top level for reuse as content.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val viewProfileLabel: @Composable RowScope.() -> Unit = { Text(text = "મારી પ્રોફાઇલ જુઓ") }
