/*
 * Decides whether the app opens on an intro screen or goes straight to the wrapped content. A
 * saved flag is seeded from isFirstLaunch only on the first composition and picks the branch. The
 * intro branch decodes the picture from a raw resource and shows a button. Clicking the button
 * clears the flag, so the next recomposition takes the content branch and does not come back.
 */
package `in`.norrabex.shardul.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * On a plain launcher start, shows the school's intro picture until the button is pressed, then
 * [content]. Any other start goes straight to [content].
 */
@Composable
fun StartupExperience(isFirstLaunch: Boolean, content: @Composable () -> Unit) {
    // Latched on the first composition and saved across recreation: a notice request or an
    // invitation that arrives later changes isFirstLaunch, but must not bring the intro back.
    var showIntro by rememberSaveable { mutableStateOf(isFirstLaunch) }
    // After the flag clears, only this branch runs, so the intro picture is neither decoded nor
    // drawn again.
    if (!showIntro) {
        content()
        return
    }
    // The context keys the remembered bitmap, so a new context decodes the picture afresh.
    val context = LocalContext.current
    // An intro that cannot be decoded leaves only the button.
    val intro = remember(context) {
        // runCatching turns a missing resource or a decoding exception into null, and use closes
        // the raw stream whether decoding succeeds or throws.
        runCatching {
            context.resources.openRawResource(R.raw.school_intro).use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps the picture and the button clear of system bars and cutouts.
        // spacedBy with CenterVertically puts 24 dp between them and centres the pair vertically.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // heightIn caps a tall picture at 480 dp, and Fit scales it down without cropping.
            intro?.let {
                Image(
                    it.asImageBitmap(),
                    "શાળાનો પરિચય",
                    Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // Clearing the saved flag makes the next composition take the early-return content
            // branch above.
            TextButton(
                onClick = { showIntro = false },
                content = ComposableSingletonsStartupExperience.skipIntroLabel,
            )
        }
    }
}
