/*
 * Top-level Gujarati text lambdas, each created once, so callers pass the same instance as
 * composable content.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val yourAnswerLabel: @Composable () -> Unit = { Text(text = "તમારો જવાબ") }

/**
 * The RowScope receiver means this lambda and the next two can only be called where a RowScope is
 * available.
 */
internal val refetchImageLabel: @Composable RowScope.() -> Unit = { Text(text = "ચિત્ર ફરી મેળવો") }

internal val enlargeImageLabel: @Composable RowScope.() -> Unit = { Text(text = "ચિત્ર મોટું જુઓ") }

internal val restartFeedbackLabel: @Composable RowScope.() -> Unit = { Text(text = "નવો પ્રતિભાવ લઈને ફરી શરૂ કરો") }
