/*
 * Builds the app's Material 3 theme from fixed parts: a bundled Gujarati font family used in every
 * listed typography slot, a light and a dark colour scheme, two matching sets of status tones, and
 * rounded shapes. ShardulTheme decides dark or light once per composition, from its argument or
 * else the stored in-app mode. It then uses that single flag to pick the colour scheme, the status
 * tones published through LocalStatusColors, and the value published through LocalSchoolDark. Code
 * that reads LocalStatusColors outside ShardulTheme gets the light tones.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Gujarati-capable bundled font; Bold reuses the semibold file.
private val Gujarati = FontFamily(
    Font(R.font.mukta_vaani_regular, FontWeight.Normal),
    Font(R.font.mukta_vaani_semibold, FontWeight.SemiBold),
    Font(R.font.mukta_vaani_semibold, FontWeight.Bold),
)

// Brand palette; slots not listed keep Material's defaults.
private val Light = lightColorScheme(
    primary = Color(0xFF514071),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADDF7),
    onPrimaryContainer = Color(0xFF2B1C42),
    secondary = Color(0xFF71552A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFEAC1),
    onSecondaryContainer = Color(0xFF46300D),
    background = Color(0xFFFFF9F0),
    onBackground = Color(0xFF251E30),
    surface = Color(0xFFFFFEFA),
    onSurface = Color(0xFF251E30),
    surfaceVariant = Color(0xFFF3EBF4),
    onSurfaceVariant = Color(0xFF62586E),
    error = Color(0xFF9E3324),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD3),
    onErrorContainer = Color(0xFF410900),
    outline = Color(0xFF807587),
    outlineVariant = Color(0xFFE1D6DD),
)

/**
 * Unlike Light, this scheme also sets the inverse surface pair and all five surfaceContainer
 * levels, so in dark mode those colours come from here, while in light mode they come from
 * Material's defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFD4BDEF),
    onPrimary = Color(0xFF392650),
    primaryContainer = Color(0xFF514071),
    onPrimaryContainer = Color(0xFFF0E0FF),
    secondary = Color(0xFFE4C18A),
    onSecondary = Color(0xFF402D0C),
    secondaryContainer = Color(0xFF594321),
    onSecondaryContainer = Color(0xFFFFEAC1),
    background = Color(0xFF191627),
    onBackground = Color(0xFFEAE0F0),
    surface = Color(0xFF282239),
    onSurface = Color(0xFFEAE0F0),
    surfaceVariant = Color(0xFF3A3350),
    onSurfaceVariant = Color(0xFFD0C3D9),
    inverseSurface = Color(0xFFEAE0F0),
    inverseOnSurface = Color(0xFF2B2438),
    error = Color(0xFFFFB4A9),
    onError = Color(0xFF690003),
    errorContainer = Color(0xFF7A1F14),
    onErrorContainer = Color(0xFFFFDAD3),
    outline = Color(0xFF998BA2),
    outlineVariant = Color(0xFF4C4462),
    surfaceContainer = Color(0xFF241E35),
    surfaceContainerHigh = Color(0xFF2F2843),
    surfaceContainerHighest = Color(0xFF3A3350),
    surfaceContainerLow = Color(0xFF201B30),
    surfaceContainerLowest = Color(0xFF14111F),
)

// Semantic status tones for light and dark themes.
private val LightStatus = SchoolStatusColors(
    StatusTone(Color(0xFFD7F2E6), Color(0xFF0A4D39), Color(0xFF0F7A5A)),
    StatusTone(Color(0xFFFBDDD9), Color(0xFF6E1A15), Color(0xFFB0322B)),
    StatusTone(Color(0xFFFFEFC2), Color(0xFF5C4300), Color(0xFFA87A00)),
    StatusTone(Color(0xFFFFE6CF), Color(0xFF6B3200), Color(0xFFC2610C)),
    StatusTone(Color(0xFFECE6F3), Color(0xFF62586E), Color(0xFF807587)),
)

/**
 * Holds five tones of three colours each, passed by position as in LightStatus; keeping the same
 * order in both sets lets the theme swap sets without changing which tone a screen receives.
 */
private val DarkStatus = SchoolStatusColors(
    StatusTone(Color(0xFF12402F), Color(0xFFA8EDD0), Color(0xFF5FD3A7)),
    StatusTone(Color(0xFF5A1C18), Color(0xFFFFD9D4), Color(0xFFFF8F85)),
    StatusTone(Color(0xFF4A3800), Color(0xFFFFE08A), Color(0xFFF5B301)),
    StatusTone(Color(0xFF4F2A07), Color(0xFFFFD2A8), Color(0xFFF59027)),
    StatusTone(Color(0xFF3A3350), Color(0xFFD0C3D9), Color(0xFF998BA2)),
)

/**
 * A static local recomposes everything under its provider when its value changes, rather than
 * tracking individual readers, which suits a value that only changes when the theme flips.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatus }

// Text style in the Gujarati family with size and line height in sp.
private fun type(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Gujarati,
    fontSize = size.sp,
    lineHeight = line.sp,
    fontWeight = weight,
)

/**
 * Slots not named here, such as displayLarge and displayMedium, keep Material's defaults and so do
 * not use the Gujarati family; bodyLarge and bodyMedium are identical.
 */
private val SchoolTypography = Typography(
    displaySmall = type(36, 48, FontWeight.SemiBold),
    headlineLarge = type(32, 44, FontWeight.SemiBold),
    headlineMedium = type(28, 40, FontWeight.SemiBold),
    headlineSmall = type(24, 36, FontWeight.SemiBold),
    titleLarge = type(22, 32, FontWeight.SemiBold),
    titleMedium = type(18, 28, FontWeight.SemiBold),
    titleSmall = type(16, 24, FontWeight.SemiBold),
    bodyLarge = type(16, 26),
    bodyMedium = type(16, 26),
    bodySmall = type(14, 22),
    labelLarge = type(16, 24, FontWeight.SemiBold),
    labelMedium = type(14, 22, FontWeight.SemiBold),
    labelSmall = type(12, 20, FontWeight.SemiBold),
)

/**
 * A non-null darkTheme wins outright: ShardulTheme(darkTheme = false) stays light even when the
 * stored mode is DARK, because the stored mode is still read but then ignored.
 */
@Composable
fun ShardulTheme(darkTheme: Boolean? = null, content: @Composable () -> Unit) {
    // Honor the in-app LIGHT/DARK/SYSTEM selection unless a caller explicitly overrides.
    val mode = rememberSchoolThemeMode()
    // Any mode string other than DARK or SYSTEM, including an unexpected one, falls through to
    // light; with SYSTEM on a device in night mode, isSystemInDarkTheme returns true and the dark
    // scheme is used.
    val dark = darkTheme ?: when (mode) {
        "DARK" -> true
        "SYSTEM" -> isSystemInDarkTheme()
        else -> false
    }
    // Both locals come from the same flag, so descendants reading LocalSchoolDark or
    // LocalStatusColors always agree with the colour scheme chosen below.
    CompositionLocalProvider(
        LocalSchoolDark provides dark,
        LocalStatusColors provides if (dark) DarkStatus else LightStatus,
    ) {
        val colors = if (dark) Dark else Light
        // Only the small, medium and large shapes are overridden (12, 16 and 24 dp); extraSmall
        // and extraLarge keep Material's defaults.
        MaterialTheme(
            colorScheme = colors,
            shapes = Shapes(small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(24.dp)),
            typography = SchoolTypography,
            content = content,
        )
    }
}
