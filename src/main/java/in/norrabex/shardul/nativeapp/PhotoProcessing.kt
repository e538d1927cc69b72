/*
 * Turns raw image bytes into an upright, size-bounded bitmap and cuts square 512-pixel JPEG images
 * from it. decode rejects oversized or unreadable input, downsamples it, then applies the EXIF
 * mirror and rotation. crop takes that bitmap along with a zoom and a centre point.
 */
package `in`.norrabex.shardul.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoProcessing {
    fun decode(bytes: ByteArray): Bitmap {
        require(bytes.size <= 52_428_800) { "ફોટો 50 MB કરતાં નાનો પસંદ કરો." }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L) { "આ ફોટો વાંચી શકાતો નથી." }
        // Sample size starts unset, so coerceAtLeast(1) treats it as 1. For a 5000x3000 image it
        // doubles to 2, then to 4, giving 1250x750.
        val options = BitmapFactory.Options()
        // Downsample by powers of two until the longer side fits within 2048 px
        while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 2048) options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
        val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        // Mirroring is applied before rotation because postRotate follows postScale.
        val matrix = Matrix().apply { if (exif.isFlipped) postScale(-1f, 1f); postRotate(exif.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun crop(bitmap: Bitmap, zoom: Float, x: Float, y: Float): ByteArray {
        val size = (min(bitmap.width, bitmap.height) / zoom.coerceIn(1f, 5f)).roundToInt().coerceAtLeast(1)
        // Zoom 2 on a 1000x800 bitmap gives a 400 px square, and x=100 clamps left to 0, keeping
        // the crop inside the image.
        val left = (x - size / 2f).roundToInt().coerceIn(0, bitmap.width - size)
        val top = (y - size / 2f).roundToInt().coerceIn(0, bitmap.height - size)
        return Bitmap.createBitmap(bitmap, left, top, size, size).let { Bitmap.createScaledBitmap(it, 512, 512, true) }.let { scaled -> ByteArrayOutputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it); it.toByteArray() } }
    }
}
