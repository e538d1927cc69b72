package `in`.norrabex.shardul.nativeapp

import java.io.File

/**
 * busy defaults to false, so the first update check runs. file is set only once the downloaded
 * APK has been verified.
 */
data class UpdateState(
    val release: NativeRelease? = null,
    val busy: Boolean = false,
    val progress: Float? = null,
    val text: String = "",
    val file: File? = null,
    val bytesPerSecond: Long = 0L,
)
