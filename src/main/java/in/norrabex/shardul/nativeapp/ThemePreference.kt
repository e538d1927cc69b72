/*
 * Loads the saved theme choice from private shared preferences and exposes it to Compose as a
 * string that updates when the stored value changes. rememberSchoolThemeMode seeds state through
 * selectedTheme and keeps it current with a change listener registered for the composition's
 * lifetime.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

val LocalSchoolDark = staticCompositionLocalOf { false }

fun themePreference(context: Context): SharedPreferences = context.getSharedPreferences("school-appearance", Context.MODE_PRIVATE)

/**
 * Missing or unrecognized values, such as lowercase "dark", fall back to "LIGHT".
 */
fun selectedTheme(preferences: SharedPreferences): String =
    preferences.getString("theme", "LIGHT")?.takeIf { it in setOf("LIGHT", "DARK", "SYSTEM") } ?: "LIGHT"

@Composable
fun rememberSchoolThemeMode(): String {
    val context = LocalContext.current
    val preferences = remember(context) { themePreference(context) }
    val theme = remember(preferences) { mutableStateOf(selectedTheme(preferences)) }
    // Unregistering on dispose stops updates to state that has left composition.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            if (key == "theme") theme.value = selectedTheme(changed)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return theme.value
}
