/*
 * Exposes the current composition's status colours, read from LocalStatusColors inside
 * composables.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.runtime.Composable

object SchoolTheme {
    val status: SchoolStatusColors
        @Composable
        get() = LocalStatusColors.current
}
