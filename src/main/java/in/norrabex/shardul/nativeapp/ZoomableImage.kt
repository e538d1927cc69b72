/*
 * Shows one bitmap in a full-screen black dialog with pinch zoom and pan, under a translucent
 * title bar with a close button. Gesture callbacks write two remembered states, a scale and an
 * offset, and the graphics layer reads them when it draws, so the image moves without relayout.
 * Both states and the gesture detector are keyed on the bitmap, so a different bitmap starts again
 * at 1× and centred.
 */
package `in`.norrabex.shardul.nativeapp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Full-screen view of one image: pinch to zoom between 1× and 5×, drag to pan while zoomed.
 */
@Composable
fun ZoomableImageDialog(bitmap: Bitmap, title: String, onDismiss: () -> Unit) {
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The Box draws the title row after the image, so the row sits over the picture's top
        // edge.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Image(
                bitmap.asImageBitmap(),
                title,
                Modifier
                    .fillMaxSize()
                    .pointerInput(bitmap) {
                        // Each gesture frame multiplies the scale by the pinch factor and clamps
                        // it. At 4× a 1.5 pinch gives 6, which stays at 5. At 1.2× a 0.5 pinch
                        // gives 0.6, which snaps to 1 and also zeroes the offset.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            // Back at 1× the image recentres.
                            offset = if (scale == 1f) Offset.Zero else offset + pan
                        }
                    }
                    .graphicsLayer {
                        // The layer scales about its centre and then shifts by the offset in
                        // pixels. Fit has already sized the whole bitmap to the screen at 1×.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit,
            )
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = Color.White, style = MaterialTheme.typography.titleMedium)
                IconButton(
                    onDismiss,
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                    content = ComposableSingletonsZoomableImage.closeImageIcon,
                )
            }
        }
    }
}
