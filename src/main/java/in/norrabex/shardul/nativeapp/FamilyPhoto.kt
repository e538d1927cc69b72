/*
 * Shows a family member's profile photo and lets the user pick, frame and upload a new one.
 * FamilyAvatar decodes a Base64 photo from the person JSON or falls back to an icon. PhotoControl
 * launches the system image picker, reads and decodes the chosen image off the main thread, and
 * keeps the resulting bitmap as state. While that bitmap is set, PhotoCropEditor shows a square
 * viewport that returns zoom and a center in source-pixel coordinates. PhotoControl crops with
 * those values and hands the bytes to vm.uploadPhoto, along with a callback that clears the bitmap
 * and so closes the editor.
 */
package `in`.norrabex.shardul.nativeapp

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.shape.CircleShape
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun FamilyAvatar(person: JSONObject, size: Dp = 72.dp) {
    val encoded = text(person, "photoBase64")
    // Keyed on the encoded string, so decoding reruns only when the stored photo changes, not on
    // every recomposition.
    val image = remember(encoded) {
        // runCatching turns malformed Base64 or an undecodable image into null, which falls
        // through to the placeholder icon.
        runCatching {
            // Blank strings and strings over 1,500,000 characters are not decoded at all.
            if (encoded.isBlank() || encoded.length > 1_500_000) null
            else PhotoProcessing.decode(Base64.decode(encoded, Base64.DEFAULT))
        }.getOrNull()
    }
    image?.let { Image(it.asImageBitmap(), "પ્રોફાઇલ ફોટો", Modifier.size(size).clip(CircleShape)) }
        ?: SchoolIcon(SchoolArea.FAMILY, Icons.Outlined.PersonOutline)
}

@Composable
internal fun PhotoControl(
    person: JSONObject,
    childId: String?,
    busy: Boolean,
    online: Boolean,
    error: String,
    vm: ParentViewModel,
    guardianId: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null source opens the crop editor below, and setting it back to null closes it.
    var source by remember { mutableStateOf<Bitmap?>(null) }
    // Shared by the picking and saving coroutines, so the button and editor stay disabled while
    // either is running.
    var selecting by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            selecting = true
            localError = ""
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // Copies the stream in 8 KB chunks so the size limit is enforced before the
                    // whole file is held in memory.
                    val bytes = context.contentResolver.openInputStream(uri)!!.use { stream ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        while (true) {
                            val count = stream.read(buffer)
                            if (count < 0) break
                            // The cap is 50 × 1024 × 1024 = 52,428,800 bytes. The require failure
                            // is an IllegalArgumentException, caught below like any read or decode
                            // error, which shows the generic message.
                            require(output.size() + count <= 50L * 1_024L * 1_024L) { "ફોટો 50 MB કરતાં નાનો પસંદ કરો." }
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                    PhotoProcessing.decode(bytes)
                }
                source = bitmap
            } catch (e: Exception) {
                localError = "ફોટો ખોલી શકાતો નથી. બીજો ફોટો પસંદ કરો (50 MB સુધી)."
            } finally {
                selecting = false
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        FamilyAvatar(person)
        OutlinedButton(
            {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            enabled = online && !busy && !selecting
        ) {
            Icon(Icons.Outlined.AddAPhoto, null)
            Spacer(Modifier.width(8.dp))
            Text(if (selecting) "ખોલીએ છીએ…" else "ફોટો બદલો")
        }
    }
    if (!online) Text("ફોટો બદલવા ઇન્ટરનેટ જરૂરી છે.", style = MaterialTheme.typography.bodySmall)
    if (localError.isNotBlank()) Text(localError, color = MaterialTheme.colorScheme.error)
    source?.let { image ->
        PhotoCropEditor(image, busy || selecting, online, error, {
            val matrix = Matrix().apply { postRotate(90f) }
            // The rotated copy is a new Bitmap, so the editor's state, which is remembered per
            // source, resets zoom and center for the new dimensions.
            source = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
        }, { zoom, x, y ->
            scope.launch {
                selecting = true
                try {
                    // Cropping runs on Dispatchers.Default because it is CPU work on a possibly
                    // large bitmap.
                    val bytes = withContext(Dispatchers.Default) { PhotoProcessing.crop(image, zoom, x, y) }
                    // The callback clears source, which closes the editor; if it is never invoked,
                    // the editor stays open so the user can retry.
                    vm.uploadPhoto(childId, bytes, guardianId) { source = null }
                } catch (e: Exception) {
                    localError = "ફોટો તૈયાર થયો નથી. ફરી પ્રયાસ કરો."
                } finally {
                    selecting = false
                }
            }
        }) { source = null }
    }
}

@Composable
fun PhotoCropEditor(
    source: Bitmap,
    busy: Boolean,
    online: Boolean,
    error: String,
    rotate: () -> Unit,
    save: (Float, Float, Float) -> Unit,
    close: () -> Unit
) {
    // Zoom runs from 1 to 5. The center is in source-bitmap pixels, not screen pixels, starting at
    // the image middle.
    var zoom by remember(source) { mutableFloatStateOf(1f) }
    var centerX by remember(source) { mutableFloatStateOf(source.width / 2f) }
    var centerY by remember(source) { mutableFloatStateOf(source.height / 2f) }

    // Keeps the crop square fully inside the image for the current zoom.
    fun constrain() {
        // The visible square's side is the shorter image side divided by zoom. For 4000×3000 at
        // zoom 2, half is 750, so centerX is kept in 750..3250 and centerY in 750..2250.
        val half = min(source.width, source.height) / zoom / 2
        centerX = centerX.coerceIn(half, source.width - half)
        centerY = centerY.coerceIn(half, source.height - half)
    }

    // Outside taps and back presses are ignored while busy, so an upload in progress cannot be
    // dismissed mid-way.
    Dialog({ if (!busy) close() }) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("ફોટો ગોઠવો", style = MaterialTheme.typography.titleLarge)
                Text("ખસેડો અથવા બે આંગળીઓથી મોટો–નાનો કરો.", style = MaterialTheme.typography.bodySmall)
                Canvas(
                    Modifier
                        .testTag("photo-crop")
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .pointerInput(source, busy) {
                            detectTransformGestures { _, pan, scale, _ ->
                                if (!busy) {
                                    zoom = (zoom * scale).coerceIn(1f, 5f)
                                    // Factor converts screen pixels to source pixels. With 1500
                                    // visible source pixels over a 1000-pixel-wide canvas, it is
                                    // 1.5, so a 10-pixel drag moves the center 15 pixels.
                                    val factor = min(source.width, source.height) / zoom / size.width
                                    // The pan is subtracted because dragging the picture right
                                    // should reveal content to its left.
                                    centerX -= pan.x * factor
                                    centerY -= pan.y * factor
                                    constrain()
                                }
                            }
                        }
                ) {
                    // coerceAtLeast(1) keeps the source rectangle non-empty.
                    val side = (min(source.width, source.height) / zoom).roundToInt().coerceAtLeast(1)
                    // Rounding can push the rectangle one pixel past the edge even after
                    // constrain, so left and top are clamped again in integers.
                    val left = (centerX - side / 2f).roundToInt().coerceIn(0, source.width - side)
                    val top = (centerY - side / 2f).roundToInt().coerceIn(0, source.height - side)
                    drawImage(
                        source.asImageBitmap(),
                        srcOffset = IntOffset(left, top),
                        srcSize = IntSize(side, side),
                        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
                    )
                }
                // Lowering zoom enlarges the square, so the center must be pulled back inside the
                // image after every slider change.
                Slider(zoom, { zoom = it; constrain() }, valueRange = 1f..5f, enabled = !busy)
                TextButton(rotate, enabled = !busy) { Text("ફોટો ફેરવો") }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                // Passes the current zoom and the center in source pixels, matching what
                // PhotoControl hands to the cropping step.
                FormAction("ફોટો સાચવો", Icons.Outlined.Check, busy, online, { save(zoom, centerX, centerY) })
                TextButton(close, enabled = !busy) { Text("રદ કરો") }
            }
        }
    }
}
